/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection.solo;

import com.calnolio.base.collection.Listenable;
import com.calnolio.base.scotty.BeamInfo;

/** Mutable int holder. */
public interface BInt extends RInt, Listenable {
    BeamInfo<BInt> BEAM_INFO = BeamInfo.of(BInt.class, 1, 25);
}
