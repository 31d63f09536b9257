/*
 * Defines the persistent Shelf model class, holding a label, a count and a list of books, with
 * serialization hooks for the test model's agent. The fields are addressed as SUPER_FIELD_COUNT
 * plus 0, 1 or 2 for label, count and books. The accessors pass these indices to o_get/o_set, and
 * _getFieldValue/_setFieldValue map them to the raw fields. $write, the reader constructor and the
 * agent's field list all take label, count and books in that order, so reordering one means
 * reordering all three.
 */
package com.calnolio.objectbase.test.model;

import com.calnolio.base.collection.list.WList;
import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;
import com.calnolio.base.scotty.underthehood.PersistentBeamableObject;
import com.calnolio.base.scotty.underthehood.ValueReader;
import com.calnolio.base.scotty.underthehood.ValueWriter;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.base.superjava.GeneratedBySuperJava;

import java.io.IOException;

/** A root of the test model: a label, a count and a list of books. */
@EnhancedBySuperJava
public final class Shelf extends PersistentBeamableObject {
    public static final BeamInfo<Shelf> BEAM_INFO = BeamInfo.of(Shelf.class, 0x7E5, 1);

    @GeneratedBySuperJava
    private static final int SUPER_FIELD_COUNT = PersistentBeamableObject._txn_staticFieldCount();

    private String label;
    private int count;
    private final WList<Book> books;

    public Shelf(String label) {
        this.label = label;
        this.books = WList.of();
        BEAM_INFO.validate(this);
    }

    public String label() {
        return (String) o_get(SUPER_FIELD_COUNT);
    }

    public void label(String label) {
        o_set(SUPER_FIELD_COUNT, label);
    }

    public int count() {
        return (Integer) o_get(SUPER_FIELD_COUNT + 1);
    }

    public void count(int count) {
        o_set(SUPER_FIELD_COUNT + 1, count);
    }

    /**
     * Returns the field itself rather than going through o_get. The list is final, and
     * _setFieldValue refuses to replace it.
     */
    public WList<Book> books() {
        return books;
    }

    @Override
    @GeneratedBySuperJava
    public BeamId beamId() {
        return BEAM_INFO.beamId();
    }

    @SuppressWarnings("unchecked")
    @GeneratedBySuperJava
    protected Shelf(BeamableObjectReader r) throws IOException {
        super(r);
        // One reader positioned at "label" serves all three reads, which follow in sequence.
        ValueReader v = r.position("label");
        label = v.readString();
        count = v.readInt();
        books = (WList<Book>) v.readAny();
        r.validate(this, BEAM_INFO);
    }

    @GeneratedBySuperJava
    static void $write(Shelf it, ValueWriter w) throws IOException {
        // read like the accessors (as enhanced field reads are), so a beam inside a transaction
        // writes the values of its revision, not the raw fields that are written through later
        w.writeString(it.label()).writeInt(it.count()).writeAny(it.books);
    }

    @Override
    @GeneratedBySuperJava
    public Object _getFieldValue(int i) {
        // Switches on the offset from SUPER_FIELD_COUNT. With a super count of 5, index 6 gives
        // count and index 4 goes to super.
        switch (i - SUPER_FIELD_COUNT) {
            case 0:
                return label;
            case 1:
                return count;
            case 2:
                return books;
            default:
                return super._getFieldValue(i);
        }
    }

    @Override
    @GeneratedBySuperJava
    public void _setFieldValue(int i, Object o) {
        switch (i - SUPER_FIELD_COUNT) {
            case 0:
                label = (String) o;
                return;
            case 1:
                // A null o throws NullPointerException when the cast result is unboxed.
                count = (Integer) o;
                return;
            case 2:
                throw new IllegalStateException("can't change final field 'books'");
            default:
                super._setFieldValue(i, o);
        }
    }
}
