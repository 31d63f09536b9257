/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection.solo;

import com.calnolio.base.collection.Listenable;
import com.calnolio.base.collection._impl.SoloImpl;
import com.calnolio.base.scotty.BeamInfo;

/** Mutable double holder; a new one is also an objectbased solo. */
public interface BDouble extends RDouble, Listenable {
    BeamInfo<BDouble> BEAM_INFO = BeamInfo.of(BDouble.class, 1, 27);

    static BDouble of(double value) {
        return new SoloImpl.BDoubleImpl(value);
    }

    /** Fails while bound to another solo. */
    void set(double value);
}
