/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection.listset;

import com.calnolio.base.collection._impl.IListSetImpl;
import com.calnolio.base.collection.set.ISet;
import com.calnolio.base.scotty.BeamInfo;

/** Immutable set that keeps insertion order. */
@SuppressWarnings("rawtypes")
public interface IListSet<E> extends ISet<E> {
    BeamInfo<IListSet> BEAM_INFO = BeamInfo.of(IListSet.class, 1, 9);

    /** The one empty list-set. */
    static <E> IListSet<E> of() {
        return IListSetImpl.empty();
    }
}
