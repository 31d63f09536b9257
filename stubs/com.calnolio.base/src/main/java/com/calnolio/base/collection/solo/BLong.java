/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection.solo;

import com.calnolio.base.collection.Listenable;
import com.calnolio.base.scotty.BeamInfo;

/** Mutable long holder. */
public interface BLong extends RLong, Listenable {
    BeamInfo<BLong> BEAM_INFO = BeamInfo.of(BLong.class, 1, 26);
}
