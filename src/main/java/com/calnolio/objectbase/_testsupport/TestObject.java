/*
 * Minimal persistent beamable type for tests. It is identified by beam info 779 and 3433 and
 * declares no fields of its own, so its writer has nothing to write.
 */
package com.calnolio.objectbase._testsupport;

import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;
import com.calnolio.base.scotty.underthehood.PersistentBeamableObject;
import com.calnolio.base.scotty.underthehood.ValueWriter;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.base.superjava.GeneratedBySuperJava;

import java.io.IOException;

@EnhancedBySuperJava
public final class TestObject extends PersistentBeamableObject {

    public static final BeamInfo<TestObject> BEAM_INFO = BeamInfo.of(TestObject.class, 779, 3433);

    public TestObject() {
        super();
        // Checks the new instance against BEAM_INFO right after the superclass constructor has
        // run.
        BEAM_INFO.validate(this);
    }

    @Override
    @GeneratedBySuperJava
    public BeamId beamId() {
        return BEAM_INFO.beamId();
    }

    // Reader factory
    @GeneratedBySuperJava
    protected TestObject(BeamableObjectReader r) throws IOException {
        // Used when reading: the superclass reads its state first, then the reader validates this
        // instance against BEAM_INFO.
        super(r);
        r.validate(this, BEAM_INFO);
    }

    // Writer
    @GeneratedBySuperJava
    static protected void $write(TestObject it, ValueWriter w) throws IOException {
    }
}
