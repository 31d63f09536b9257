/*
 * Defines a persistent model class that holds one wrapped Book, along with the serialization hooks
 * the test model's agent registers for it. The accessors go through o_get/o_set at index
 * SUPER_FIELD_COUNT, which is the same index _getFieldValue and _setFieldValue map to the raw
 * field. $write writes the single field and the reader constructor reads it back at position
 * "copy".
 */
package com.calnolio.objectbase.test.model;

import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;
import com.calnolio.base.scotty.underthehood.PersistentBeamableObject;
import com.calnolio.base.scotty.underthehood.ValueWriter;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.base.superjava.GeneratedBySuperJava;
import com.calnolio.objectbase.BeamableWrapper;

import java.io.IOException;

/** A root of the test model that keeps a by-value copy of a book. */
@EnhancedBySuperJava
public final class Archive extends PersistentBeamableObject {
    /**
     * Group 0x7E5, number 40. The agent's load has case 40 for this class, so both must change
     * together.
     */
    public static final BeamInfo<Archive> BEAM_INFO = BeamInfo.of(Archive.class, 0x7E5, 40);

    /**
     * The index of the first own field. Lower indices belong to PersistentBeamableObject and are
     * passed on to super.
     */
    @GeneratedBySuperJava
    private static final int SUPER_FIELD_COUNT = PersistentBeamableObject._txn_staticFieldCount();

    private BeamableWrapper<Book> copy;

    public Archive(BeamableWrapper<Book> copy) {
        this.copy = copy;
        BEAM_INFO.validate(this);
    }

    @SuppressWarnings("unchecked")
    public BeamableWrapper<Book> copy() {
        return (BeamableWrapper<Book>) o_get(SUPER_FIELD_COUNT);
    }

    public void copy(BeamableWrapper<Book> copy) {
        o_set(SUPER_FIELD_COUNT, copy);
    }

    @Override
    @GeneratedBySuperJava
    public BeamId beamId() {
        return BEAM_INFO.beamId();
    }

    @SuppressWarnings("unchecked")
    @GeneratedBySuperJava
    protected Archive(BeamableObjectReader r) throws IOException {
        super(r);
        // The read is unchecked because only the raw BeamableWrapper class can be passed, which is
        // why the constructor suppresses warnings. The agent registers this field as nullable.
        copy = r.position("copy").readBeamable(BeamableWrapper.class);
        r.validate(this, BEAM_INFO);
    }

    @GeneratedBySuperJava
    static void $write(Archive it, ValueWriter w) throws IOException {
        w.writeBeamable(it.copy());
    }

    @Override
    @GeneratedBySuperJava
    public Object _getFieldValue(int i) {
        return i == SUPER_FIELD_COUNT ? copy : super._getFieldValue(i);
    }

    @SuppressWarnings("unchecked")
    @Override
    @GeneratedBySuperJava
    public void _setFieldValue(int i, Object o) {
        if (i == SUPER_FIELD_COUNT) {
            copy = (BeamableWrapper<Book>) o;
        } else {
            super._setFieldValue(i, o);
        }
    }
}
