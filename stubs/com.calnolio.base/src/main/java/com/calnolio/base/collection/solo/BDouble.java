/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection.solo;

import com.calnolio.base.scotty.BeamInfo;

/** Mutable double holder; a new one is also an objectbased solo. */
public interface BDouble extends RDouble {
    BeamInfo<BDouble> BEAM_INFO = BeamInfo.of(BDouble.class, 1, 27);

    static BDouble of(double value) {
        throw new UnsupportedOperationException();
    }

    void set(double value);
}
