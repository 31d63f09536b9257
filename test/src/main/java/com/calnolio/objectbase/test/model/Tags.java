/*
 * Defines the persistent Tags model class, a set of strings created empty in the constructor, with
 * serialization hooks for the test model's agent. The set is written with writeAny and read with
 * readAny at position "names". _setFieldValue rejects the set's index, so the field itself is
 * never swapped.
 */
package com.calnolio.objectbase.test.model;

import com.calnolio.base.collection.set.WSet;
import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;
import com.calnolio.base.scotty.underthehood.PersistentBeamableObject;
import com.calnolio.base.scotty.underthehood.ValueWriter;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.base.superjava.GeneratedBySuperJava;

import java.io.IOException;

/** A root of the test model: a set of names. */
@EnhancedBySuperJava
public final class Tags extends PersistentBeamableObject {
    /**
     * Group 0x7E5, number 3, which matches case 3 of the agent's load.
     */
    public static final BeamInfo<Tags> BEAM_INFO = BeamInfo.of(Tags.class, 0x7E5, 3);

    @GeneratedBySuperJava
    private static final int SUPER_FIELD_COUNT = PersistentBeamableObject._txn_staticFieldCount();

    private final WSet<String> names;

    public Tags() {
        this.names = WSet.of();
        BEAM_INFO.validate(this);
    }

    public WSet<String> names() {
        return names;
    }

    @Override
    @GeneratedBySuperJava
    public BeamId beamId() {
        return BEAM_INFO.beamId();
    }

    @SuppressWarnings("unchecked")
    @GeneratedBySuperJava
    protected Tags(BeamableObjectReader r) throws IOException {
        super(r);
        names = (WSet<String>) r.position("names").readAny();
        r.validate(this, BEAM_INFO);
    }

    @GeneratedBySuperJava
    static void $write(Tags it, ValueWriter w) throws IOException {
        w.writeAny(it.names);
    }

    @Override
    @GeneratedBySuperJava
    public Object _getFieldValue(int i) {
        return i == SUPER_FIELD_COUNT ? names : super._getFieldValue(i);
    }

    @Override
    @GeneratedBySuperJava
    public void _setFieldValue(int i, Object o) {
        // The throw ends the call, so super is reached only for other indices.
        if (i == SUPER_FIELD_COUNT) {
            throw new IllegalStateException("can't change final field 'names'");
        }
        super._setFieldValue(i, o);
    }
}
