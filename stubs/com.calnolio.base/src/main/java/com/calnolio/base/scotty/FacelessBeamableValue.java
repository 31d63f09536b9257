/* Stand-in for the maker's com.calnolio.base scotty API (see README): only what the objectbase calls. */
package com.calnolio.base.scotty;

import com.calnolio.base.scotty._impl.Registry;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;

import java.io.IOException;
import java.util.Objects;

/** A beamable value without identity: always written inline, never by reference. */
public abstract class FacelessBeamableValue implements Beamable {
    public static final BeamInfo<FacelessBeamableValue> BEAM_INFO = BeamInfo.of(FacelessBeamableValue.class, 2, 1);

    protected FacelessBeamableValue() {
    }

    protected FacelessBeamableValue(BeamableObjectReader reader) throws IOException {
        Objects.requireNonNull(reader);
    }

    /** The beam id registered for this object's class (by its BEAM_INFO). */
    @Override
    public BeamId beamId() {
        return Registry.infoOf(getClass()).beamId();
    }
}
