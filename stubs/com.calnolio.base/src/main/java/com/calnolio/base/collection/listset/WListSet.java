/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection.listset;

import com.calnolio.base.collection.set.WSet;
import com.calnolio.base.scotty.BeamInfo;

/** Mutable set that keeps insertion order. */
@SuppressWarnings("rawtypes")
public interface WListSet<E> extends WSet<E> {
    BeamInfo<WListSet> BEAM_INFO = BeamInfo.of(WListSet.class, 1, 10);
}
