/* Stand-in for the maker's com.calnolio.base scotty implementation (see README): not the maker's format. */
package com.calnolio.base.scotty._impl;

import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.FacelessBeamableValue;
import com.calnolio.base.scotty.underthehood.BeamableDef;
import com.calnolio.base.scotty.underthehood.PersistentBeamableObject;
import com.calnolio.base.scotty.underthehood.PersistentBeamableValue;
import com.calnolio.base.scotty.underthehood.ScottysAgent;

/**
 * Registers scotty's own abstract base classes (class id 2). The persistent ones declare the one
 * transient field "$oid" (index 0, never in the stream): the object's oid, which the viewer's
 * wrappers carry as their first value.
 */
public final class BaseScottysAgent implements ScottysAgent {
    @Override
    public long[] getManagedBeamIds() {
        return new long[]{
                FacelessBeamableValue.BEAM_INFO.beamId().asLong(),
                PersistentBeamableObject.BEAM_INFO.beamId().asLong(),
                PersistentBeamableValue.BEAM_INFO.beamId().asLong()};
    }

    @Override
    public BeamableDef<?> load(long beamId) {
        for (BeamInfo<?> info : new BeamInfo<?>[]{FacelessBeamableValue.BEAM_INFO, PersistentBeamableObject.BEAM_INFO, PersistentBeamableValue.BEAM_INFO}) {
            if (info.beamId().asLong() == beamId) {
                BeamableDef<?> def = ScottysAgent.register(info, info.javaClass().getSimpleName());
                return info == FacelessBeamableValue.BEAM_INFO ? def : def.transientField("$oid");
            }
        }
        return null;
    }
}
