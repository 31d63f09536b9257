/* Stand-in for the maker's com.calnolio.base (see README): only what the objectbase calls. */
package com.calnolio.base.misc;

import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.BeamableParticle;

/** A universally unique id; its text form is upper-case. */
public final class Uuid implements BeamableParticle {
    public static final BeamInfo<Uuid> BEAM_INFO = BeamInfo.of(Uuid.class, 3, 1);

    public static Uuid of(String text) {
        throw new UnsupportedOperationException();
    }

    public static Uuid random() {
        throw new UnsupportedOperationException();
    }

    @Override
    public BeamId beamId() {
        return BEAM_INFO.beamId();
    }
}
