/*
 * Holds the pending field writes of a beamable object, indexed two ways. valuesByRevision keeps,
 * per revision, a fixed-size array of the values set in that revision, used to apply and count
 * them. fieldChanges keeps, per field position, a history sorted by revision, so that a reader can
 * find the latest value at or below its own revision. setFieldValue and removeFieldValue update
 * both structures; writeToDatabase copies one revision's values onto the object and drops them
 * from both, and clear discards a revision. fieldChanges is guarded by a read-write lock, and each
 * RevisionFieldValues synchronizes on itself.
 */
package com.calnolio.objectbase._changes;

import com.calnolio.base.scotty.underthehood.objectbase.ObjectbasedBeamableObject;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.objectbase._internal.Revision;

import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@EnhancedBySuperJava
final class BeamableFieldChanges implements PendingChanges<ObjectbasedBeamableObject> {

    private final Map<Revision, RevisionFieldValues> valuesByRevision = new ConcurrentHashMap<>(3, 0.75f, 1);

    /**
     * Indexed by field position; a slot is null while that field has no pending history.
     */
    private final FieldHistory[] fieldChanges;
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    /*package*/ BeamableFieldChanges(int fieldCount) {
        // fieldCount fixes the array length, so a field position at or above it throws
        // ArrayIndexOutOfBoundsException in the getters and setters.
        this.fieldChanges = new FieldHistory[fieldCount];
    }

    @Override
    public boolean isEmpty() {
        return valuesByRevision.isEmpty();
    }

    @SuppressWarnings("SameParameterValue")
    public boolean isEmpty(@NotNull Revision rev) {
        RevisionFieldValues vals = valuesByRevision.get(rev);
        // A revision whose array is present but whose count has dropped to zero also counts as
        // empty.
        return vals == null || vals.isEmpty();
    }

    @Override
    public void writeToDatabase(@NotNull ObjectbasedBeamableObject object, @NotNull Revision destRevision) {
        // The entry is removed before the values are applied, so a second call for the same
        // revision finds nothing and does nothing.
        RevisionFieldValues vals = valuesByRevision.remove(destRevision);
        if (vals != null) {
            Object[] txnFieldValues = vals.getValues();
            lock.writeLock().lock();
            try {
                assert txnFieldValues.length == fieldChanges.length;
                for (int i = 0; i < txnFieldValues.length; i++) {
                    // write changed field values to database

                    if (txnFieldValues[i] != null) {
                        Object value = txnFieldValues[i];
                        // A null slot means the field was not set in this revision; a slot holding
                        // NULL_MARKER writes null to the field.
                        object._setFieldValue(i, value == DefaultPersistentObjectChangeManager.NULL_MARKER ? null : value);
                    }

                    // remove written changes from internal data structure

                    if (fieldChanges[i] != null) {
                        Object valueFound = fieldChanges[i].removeValue(destRevision);
                        // setFieldValue puts the same object into both structures, so the history
                        // must return exactly the value held in the revision array.
                        assert valueFound == txnFieldValues[i] : "inconsistent changes found!";
                        if (fieldChanges[i].isEmpty()) {
                            // Dropping an empty history lets getFieldValue return null without a
                            // map lookup.
                            fieldChanges[i] = null;
                        }
                    }
                }
            } finally {
                lock.writeLock().unlock();
            }
        }
    }

    @Override
    public void clear(@NotNull Revision source) {
        // Only fieldChanges is under the write lock; histories left empty here stay in place,
        // unlike in writeToDatabase and removeFieldValue.
        valuesByRevision.remove(source);
        lock.writeLock().lock();
        try {
            for (FieldHistory x : fieldChanges) {
                if (x != null) {
                    x.remove(source);
                }
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Nullable
    Object getFieldValue(@NotNull Revision rev, int fieldPos) {
        lock.readLock().lock();
        try {
            FieldHistory fchanges = fieldChanges[fieldPos];
            // Floor lookup: with values put at r3 and r8, a reader at r5 gets the r3 value, and a
            // reader at r2 gets null.
            return fchanges == null ? null : fchanges.floorValue(rev);
        } finally {
            lock.readLock().unlock();
        }
    }

    void setFieldValue(@NotNull Revision rev, int fieldPos, @Nullable Object value, int totalFields) {
        // only put change at given revision; synchronized like removeFieldValue, which may drop the
        // entry once it is empty
        synchronized (valuesByRevision) {
            // The array is created on the first write in a revision, sized totalFields;
            // writeToDatabase asserts that this matches fieldCount.
            valuesByRevision.computeIfAbsent(rev, key -> new RevisionFieldValues(totalFields)).put(fieldPos, value);
        }

        // put into field-wise map to support retrieval in higher revision
        lock.writeLock().lock();
        try {
            if (fieldChanges[fieldPos] == null) {
                fieldChanges[fieldPos] = new FieldHistory();
            }
            // The same value object goes into both structures, which writeToDatabase later checks
            // by identity.
            fieldChanges[fieldPos].put(rev, value);
        } finally {
            lock.writeLock().unlock();
        }
    }

    Object @NotNull [] getFieldValues(@NotNull Revision txnRevision) {
        RevisionFieldValues vals = valuesByRevision.get(txnRevision);
        // Returns the live internal array, not a copy; with no entry it returns a new zero-length
        // array, not one of totalFields.
        return vals == null ? new Object[0] : vals.getValues();
    }

    int countChanges(@NotNull Revision rev) {
        RevisionFieldValues vals = valuesByRevision.get(rev);
        return vals == null ? 0 : vals.getChangeCount();
    }

    void removeFieldValue(@NotNull Revision rev, int pos) {
        // Synchronizing on the map keeps the get, remove and drop-if-empty steps together across
        // removeFieldValue and setFieldValue calls.
        synchronized (valuesByRevision) {
            RevisionFieldValues vals = valuesByRevision.get(rev);
            if (vals != null) {
                vals.remove(pos);
                if (vals.isEmpty()) {
                    // Dropping the emptied entry keeps isEmpty() correct, since isEmpty() only
                    // checks whether the map has any entries.
                    valuesByRevision.remove(rev);
                }
            }
        }
        lock.writeLock().lock();
        try {
            FieldHistory fieldChg = fieldChanges[pos];
            if (fieldChg != null) {
                fieldChg.remove(rev);
                if (fieldChg.isEmpty()) {
                    fieldChanges[pos] = null;
                }
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    @EnhancedBySuperJava
    private static final class RevisionFieldValues {
        /**
         * put increments only when the slot was null and remove decrements only when it was
         * non-null; for example, put(2,a) then put(2,b) gives 1, and remove(2) gives 0.
         */
        private int changeCount;
        private final Object @NotNull[] values;

        private RevisionFieldValues(int totalFields) {
            this.values = new Object[totalFields];
        }

        private synchronized boolean isEmpty() {
            return changeCount == 0;
        }

        private synchronized Object @NotNull[] getValues() {
            // The monitor guards only the reference read, not later reads of the returned array's
            // elements.
            return values;
        }

        private synchronized int getChangeCount() {
            return changeCount;
        }

        private synchronized void put(int fieldPos, @Nullable Object value) {
            Object oldValue = values[fieldPos];
            values[fieldPos] = value;
            if (oldValue == null) {
                changeCount++;
            }
        }

        private synchronized void remove(int fieldPos) {
            Object value = values[fieldPos];
            values[fieldPos] = null;
            if (value != null) {
                changeCount--;
            }
        }
    }

    @EnhancedBySuperJava
    private static final class FieldHistory {
        /**
         * A plain TreeMap ordered by Revision; each access to it from BeamableFieldChanges happens
         * under the outer read-write lock.
         */
        private final NavigableMap<Revision, Object> valuesByRevision = new TreeMap<>();

        private Object removeValue(@NotNull Revision rev) {
            return valuesByRevision.remove(rev);
        }

        private boolean isEmpty() {
            return valuesByRevision.isEmpty();
        }

        private void remove(@NotNull Revision rev) {
            valuesByRevision.remove(rev);
        }

        private void put(@NotNull Revision rev, @Nullable Object value) {
            valuesByRevision.put(rev, value);
        }

        @Nullable
        private Object floorValue(@NotNull Revision rev) {
            Map.Entry<Revision, Object> e = valuesByRevision.floorEntry(rev);
            return e == null ? null : e.getValue();
        }
    }
}
