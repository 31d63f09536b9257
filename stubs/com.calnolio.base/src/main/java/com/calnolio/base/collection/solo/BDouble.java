/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection.solo;

import com.calnolio.base.collection.Listenable;
import com.calnolio.base.scotty.BeamInfo;

/** Mutable double holder. */
public interface BDouble extends RDouble, Listenable {
    BeamInfo<BDouble> BEAM_INFO = BeamInfo.of(BDouble.class, 1, 27);
}
