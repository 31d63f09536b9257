/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection.listset;

import com.calnolio.base.collection._impl.ListSetImpl;
import com.calnolio.base.collection.set.WSet;
import com.calnolio.base.scotty.BeamInfo;

/** Mutable set that keeps insertion order; a new one is also an objectbased list-set. */
@SuppressWarnings("rawtypes")
public interface WListSet<E> extends WSet<E> {
    BeamInfo<WListSet> BEAM_INFO = BeamInfo.of(WListSet.class, 1, 10);

    static <E> WListSet<E> of() {
        return new ListSetImpl<>();
    }
}
