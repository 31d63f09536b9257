/*
 * Registers the single test type with the beam machinery. getManagedBeamIds lists its one beam id.
 * load splits a requested id into type and value parts and, only for type 779 with value 3433,
 * returns TestObject's definition wired with its superclass, reading constructor and writer.
 */
package com.calnolio.objectbase._testsupport;

import com.calnolio.base.scotty.underthehood.BeamableDef;
import com.calnolio.base.scotty.underthehood.PersistentBeamableObject;
import com.calnolio.base.scotty.underthehood.ScottysAgent;
import com.calnolio.base.superjava.GeneratedBySuperJava;

@GeneratedBySuperJava
public final class _ScottysAgent implements ScottysAgent {

    @Override public long[] getManagedBeamIds() {
        return new long[] {
            3345779527017L
        };
    }

    @Override public BeamableDef<?> load(final long beamId) {
        final int[] parts = ScottysAgent.splitBeamId(beamId);
        final int typeId = parts[0];
        final int valueId = parts[1];
        switch (typeId) {
        case 779 : {
            switch (valueId) {
            case 3433 :
                return ScottysAgent.register(TestObject.BEAM_INFO, "TestObject")
                    .superClass(PersistentBeamableObject.BEAM_INFO.beamId())
                    .read(TestObject::new)
                    .write((it, w) -> TestObject.$write((TestObject)it, w));
            }
        } //fall-through
        }
        // Any other type, or type 779 with any other value, falls out of both switches and gets
        // null.
        return null;
    }
}
