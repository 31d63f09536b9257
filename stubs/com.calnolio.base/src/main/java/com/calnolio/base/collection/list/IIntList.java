/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection.list;

import com.calnolio.base.collection.iterate.ObjectIterable;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.Beamable;

/** Immutable int list, compared by value. */
public interface IIntList extends RIntList, Beamable {
    BeamInfo<IIntList> BEAM_INFO = BeamInfo.of(IIntList.class, 1, 11);

    /** The one empty list. */
    static IIntList of() {
        throw new UnsupportedOperationException();
    }

    static IIntList of(int... values) {
        throw new UnsupportedOperationException();
    }

    static IIntList of(RIntList values) {
        throw new UnsupportedOperationException();
    }

    static IIntList of(ObjectIterable<? extends Integer> values) {
        throw new UnsupportedOperationException();
    }
}
