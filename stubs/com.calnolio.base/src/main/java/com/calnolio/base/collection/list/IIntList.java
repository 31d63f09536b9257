/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection.list;

import com.calnolio.base.collection._impl.IIntListImpl;
import com.calnolio.base.collection.iterate.ObjectIterable;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.Beamable;

import org.eclipse.collections.impl.list.mutable.primitive.IntArrayList;

/** Immutable int list, compared by value. */
public interface IIntList extends RIntList, Beamable {
    BeamInfo<IIntList> BEAM_INFO = BeamInfo.of(IIntList.class, 1, 11);

    /** The one empty list. */
    static IIntList of() {
        return IIntListImpl.EMPTY;
    }

    static IIntList of(int... values) {
        return IIntListImpl.of(values.clone());
    }

    static IIntList of(RIntList values) {
        return values instanceof IIntList i ? i : IIntListImpl.of(values.toArray());
    }

    static IIntList of(ObjectIterable<? extends Integer> values) {
        IntArrayList items = new IntArrayList(values.size());
        values.forEach(items::add);
        return IIntListImpl.of(items.toArray());
    }
}
