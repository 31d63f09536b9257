/* Stand-in for the maker's com.calnolio.base scotty API (see README): only what the objectbase calls. */
package com.calnolio.base.scotty.underthehood;

import com.calnolio.base.scotty.BeamInfo;

/**
 * Knows the serialization definitions of some beamable classes. Agents are found with
 * {@link java.util.ServiceLoader} (each module lists its agents with provides) and asked lazily.
 */
public interface ScottysAgent {
    long[] getManagedBeamIds();

    /** The definition of a managed beam id, or null. */
    BeamableDef<?> load(long beamId);

    static int[] splitBeamId(long beamId) {
        return new int[]{(int) (beamId >>> 32), (int) beamId};
    }

    /** Starts the definition of a class; javaName is its name within its package (for messages). */
    static <T> BeamableDef<T> register(BeamInfo<T> beamInfo, String javaName) {
        return new BeamableDef<>(beamInfo, javaName);
    }
}
