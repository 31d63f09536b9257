/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection.solo;

import com.calnolio.base.collection.Listenable;
import com.calnolio.base.scotty.BeamInfo;

/** Mutable holder of a non-null object. */
@SuppressWarnings("rawtypes")
public interface BObject<T> extends RObject<T>, Listenable {
    BeamInfo<BObject> BEAM_INFO = BeamInfo.of(BObject.class, 1, 29);
}
