/* Stand-in for the maker's com.calnolio.base (see README): only what the objectbase calls. */
package com.calnolio.base.time;

import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.BeamableParticle;

/** A local date and time with millisecond precision. */
public final class LocalDateTimeInMillis implements BeamableParticle {
    public static final BeamInfo<LocalDateTimeInMillis> BEAM_INFO = BeamInfo.of(LocalDateTimeInMillis.class, 3, 2);

    @Override
    public BeamId beamId() {
        return BEAM_INFO.beamId();
    }
}
