/*
 * Registers how BeamableObjectWrapperImpl is serialized, under the single beam id that
 * getManagedBeamIds lists. load splits a requested id into parts and matches them in a nested
 * switch; only the matching pair returns a definition, and every other id gives null. The
 * definition names PersistentBeamableObject as its superclass, marks six wrapper fields as
 * transient, and reads through the constructor and writes through writeTo.
 */
package com.calnolio.objectbase.underthehood.viewer._impl;

import com.calnolio.base.scotty.underthehood.BeamableDef;
import com.calnolio.base.scotty.underthehood.PersistentBeamableObject;
import com.calnolio.base.scotty.underthehood.ScottysAgent;
import com.calnolio.base.superjava.GeneratedBySuperJava;

@GeneratedBySuperJava
public final class _ScottysAgent implements ScottysAgent {

    public long[] getManagedBeamIds() {
        return new long[] {
                3345779528848L
        };
    }

    public BeamableDef<?> load(long beamId) {
        // Index 0 picks the outer case and index 1 the inner case.
        int[] fields = ScottysAgent.splitBeamId(beamId);
        switch (fields[0]) {
            case 0x30b:
                switch (fields[1]) {
                    case 0x1490:
                        return ScottysAgent.register(BeamableObjectWrapperImpl.BEAM_INFO, "BeamableObjectWrapperImpl")
                                .superClass(PersistentBeamableObject.BEAM_INFO.beamId())
                                .transientField("fieldNames")
                                .transientField("fieldValues")
                                .transientField("fieldIsTransient")
                                .transientField("fieldCount")
                                .transientField("wrappedBeamId")
                                .transientField("className")
                                .read(BeamableObjectWrapperImpl::new)
                                .write((object, writer) -> BeamableObjectWrapperImpl.writeTo((BeamableObjectWrapperImpl) object, writer));
                }
        }
        // Reached for any id with no matching pair, including a matching first part with a
        // different second part.
        return null;
    }
}
