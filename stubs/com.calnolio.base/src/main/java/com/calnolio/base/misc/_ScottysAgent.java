/* Stand-in for the maker's com.calnolio.base (see README): registers the particles of this package with scotty. */
package com.calnolio.base.misc;

import com.calnolio.base.scotty.underthehood.BeamableDef;
import com.calnolio.base.scotty.underthehood.ScottysAgent;
import com.calnolio.base.scotty.underthehood.Types;
import com.calnolio.base.superjava.GeneratedBySuperJava;

/** Maps the beam ids of this package (class 3) to their serialization definitions. */
@GeneratedBySuperJava
public final class _ScottysAgent implements ScottysAgent {

    @Override
    public long[] getManagedBeamIds() {
        return new long[]{3L << 32 | 1};
    }

    @Override
    public BeamableDef<?> load(long beamId) {
        int[] beamIds = ScottysAgent.splitBeamId(beamId);
        if (beamIds[0] == 3 && beamIds[1] == 1) {
            return ScottysAgent.register(Uuid.BEAM_INFO, "Uuid")
                    .field(0, "mostSignificantBits", Types.LONG)
                    .field(0, "leastSignificantBits", Types.LONG)
                    .read(Uuid::new)
                    .write((beamable, writer) -> Uuid.$write((Uuid) beamable, writer));
        }
        return null;
    }
}
