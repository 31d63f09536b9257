/* Stand-in for the maker's com.calnolio.base (see README): registers the particles of this package with scotty. */
package com.calnolio.base.time;

import com.calnolio.base.scotty.underthehood.BeamableDef;
import com.calnolio.base.scotty.underthehood.ScottysAgent;
import com.calnolio.base.scotty.underthehood.Types;
import com.calnolio.base.superjava.GeneratedBySuperJava;

/** Maps the beam ids of this package (class 3) to their serialization definitions. */
@GeneratedBySuperJava
public final class _ScottysAgent implements ScottysAgent {

    @Override
    public long[] getManagedBeamIds() {
        return new long[]{3L << 32 | 2};
    }

    @Override
    public BeamableDef<?> load(long beamId) {
        int[] beamIds = ScottysAgent.splitBeamId(beamId);
        if (beamIds[0] == 3 && beamIds[1] == 2) {
            return ScottysAgent.register(LocalDateTimeInMillis.BEAM_INFO, "LocalDateTimeInMillis")
                    .field(0, "localEpochMillis", Types.LONG)
                    .read(LocalDateTimeInMillis::new)
                    .write((beamable, writer) -> LocalDateTimeInMillis.$write((LocalDateTimeInMillis) beamable, writer));
        }
        return null;
    }
}
