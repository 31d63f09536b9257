/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection.solo;

import com.calnolio.base.collection.Listenable;
import com.calnolio.base.scotty.BeamInfo;

/** Mutable boolean holder. */
public interface BBoolean extends RBoolean, Listenable {
    BeamInfo<BBoolean> BEAM_INFO = BeamInfo.of(BBoolean.class, 1, 28);
}
