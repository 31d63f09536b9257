/* Stand-in for the maker's com.calnolio.file module (see README): registers the particles of this package with scotty. */
package com.calnolio.file;

import com.calnolio.base.scotty.underthehood.BeamableDef;
import com.calnolio.base.scotty.underthehood.ScottysAgent;
import com.calnolio.base.scotty.underthehood.Types;
import com.calnolio.base.superjava.GeneratedBySuperJava;

/** Maps the beam ids of this package (class 3) to their serialization definitions. */
@GeneratedBySuperJava
public final class _ScottysAgent implements ScottysAgent {

    @Override
    public long[] getManagedBeamIds() {
        return new long[]{3L << 32 | 3};
    }

    @Override
    public BeamableDef<?> load(long beamId) {
        int[] beamIds = ScottysAgent.splitBeamId(beamId);
        if (beamIds[0] == 3 && beamIds[1] == 3) {
            return ScottysAgent.register(DirectoryPath.BEAM_INFO, "DirectoryPath")
                    .field(0, "path", Types.STRING)
                    .read(DirectoryPath::new)
                    .write((beamable, writer) -> DirectoryPath.$write((DirectoryPath) beamable, writer));
        }
        return null;
    }
}
