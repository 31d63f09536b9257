/*
 * Defines the persistent Book model class: one title field, serialization hooks for the test
 * model's agent, and a Lockable hook that builds the exception for a lock held by another owner.
 * The title accessors use o_get/o_set at SUPER_FIELD_COUNT, which _getFieldValue and
 * _setFieldValue map to the raw field. The reader constructor restores that field from the one
 * string $write writes.
 */
package com.calnolio.objectbase.test.model;

import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;
import com.calnolio.base.scotty.underthehood.PersistentBeamableObject;
import com.calnolio.base.scotty.underthehood.ValueWriter;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.base.superjava.GeneratedBySuperJava;
import com.calnolio.objectbase.locking.LockOwner;
import com.calnolio.objectbase.locking.Lockable;
import com.calnolio.objectbase.locking.LockingException;

import java.io.IOException;

/** A book of the test model: a title; it can be locked. */
@EnhancedBySuperJava
public final class Book extends PersistentBeamableObject implements Lockable {
    /**
     * Group 0x7E5, number 2, which matches case 2 of the agent's load.
     */
    public static final BeamInfo<Book> BEAM_INFO = BeamInfo.of(Book.class, 0x7E5, 2);

    @GeneratedBySuperJava
    private static final int SUPER_FIELD_COUNT = PersistentBeamableObject._txn_staticFieldCount();

    private String title;

    public Book(String title) {
        this.title = title;
        BEAM_INFO.validate(this);
    }

    public String title() {
        return (String) o_get(SUPER_FIELD_COUNT);
    }

    public void title(String title) {
        o_set(SUPER_FIELD_COUNT, title);
    }

    @Override
    public LockingException createLockingException(LockOwner owner) {
        return new LockingException("locked by " + owner.getName());
    }

    @Override
    @GeneratedBySuperJava
    public BeamId beamId() {
        return BEAM_INFO.beamId();
    }

    @GeneratedBySuperJava
    protected Book(BeamableObjectReader r) throws IOException {
        super(r);
        // The string is read at position "title", the only field the agent registers for Book, and
        // that field is nullable.
        title = r.position("title").readString();
        r.validate(this, BEAM_INFO);
    }

    @GeneratedBySuperJava
    static void $write(Book it, ValueWriter w) throws IOException {
        // read like the accessor, so a beam inside a transaction writes the value of its revision
        w.writeString(it.title());
    }

    @Override
    @GeneratedBySuperJava
    public Object _getFieldValue(int i) {
        return i == SUPER_FIELD_COUNT ? title : super._getFieldValue(i);
    }

    @Override
    @GeneratedBySuperJava
    public void _setFieldValue(int i, Object o) {
        if (i == SUPER_FIELD_COUNT) {
            title = (String) o;
        } else {
            super._setFieldValue(i, o);
        }
    }
}
