package com.calnolio.objectbase._changes;

import com.calnolio.base.collection.iterate.LongIterator;
import com.calnolio.base.collection.list.WLongList;
import com.calnolio.base.collection.set.ISet;
import com.calnolio.base.scotty.underthehood.ValueReader;
import com.calnolio.base.scotty.underthehood.ValueWriter;
import com.calnolio.base.scotty.underthehood.objectbase.LongListChangeManager;
import com.calnolio.base.scotty.underthehood.objectbase.ObjectbaseTrojan;
import com.calnolio.base.scotty.underthehood.objectbase.ObjectbasedLongList;
import com.calnolio.base.scotty.underthehood.objectbase.Txn;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.objectbase._internal.Revision;
import com.calnolio.objectbase.txn._internal.AbstractTxn;
import com.calnolio.objectbase.txn._internal.WriteTxnImpl;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Keeps per-revision states of long lists for transactions and persists each revision as a delta
 * against the state at its base revision.
 */
@EnhancedBySuperJava
public final class PersistentLongListChangeManager
    extends AbstractObjectChangeManager<ObjectbasedLongList<WLongList>,
            LongListChangeManager, LongListChanges> implements
            LongListChangeManager {

    /**
     * Older format with no clear flag after the revision. It is still accepted when reading.
     */
    private static final int TYPE_LIST = 8;
    /**
     * Older format: revision, clear flag, then the replace/inject delta unless the flag is set. It
     * is still accepted when reading.
     */
    private static final int TYPE_LIST_CLEARABLE = 13;
    /**
     * Current format: revision, clear flag, then the replace/inject delta always. After a clear the
     * delta is taken against the emptied list.
     */
    private static final int TYPE_LIST_CLEAR_AND_DELTA = 20;

//region--- Query operations ---

    @Override
    public int size(ObjectbasedLongList<WLongList> object, Txn tx) {
        var txn = (AbstractTxn) tx;
        var changes = super.getChanges(ObjectbaseTrojan._getOid(object));
        if (changes == null) {
            return object._size();
        }
        // With no recorded changes the persisted object is the visible state. Otherwise
        // getFloorChanges picks the state for this transaction's revision, and a null result falls
        // back to the object.
        var objectState = changes.getFloorChanges(txn.getRevision());
        return (objectState != null) ? objectState._size() : object._size();
    }

    /**
     * Same lookup as size: the recorded state for the revision if there is one, else the persisted
     * object.
     */
    @Override
    public long get(ObjectbasedLongList<WLongList> object, int index, Txn tx) {
        var txn = (AbstractTxn) tx;
        var changes = super.getChanges(ObjectbaseTrojan._getOid(object));
        if (changes == null) {
            return object._get(index);
        }
        else {
            var objectState = changes.getFloorChanges(txn.getRevision());
            return (objectState != null) ? objectState._get(index) : object._get(index);
        }
    }

    @Override
    public long[] toArray(ObjectbasedLongList<WLongList> object, Txn tx) {
        var txn = (AbstractTxn) tx;
        var changes = super.getChanges(ObjectbaseTrojan._getOid(object));
        if (changes == null) {
            return object._toArray();
        }
        else {
            var objectState = changes.getFloorChanges(txn.getRevision());
            return (objectState != null) ? objectState._toArray() : object._toArray();
        }
    }

    @Override
    public LongIterator iterator(ObjectbasedLongList<WLongList> object, Txn tx) {
        var txn = (AbstractTxn) tx;
        var changes = super.getChanges(ObjectbaseTrojan._getOid(object));
        if (changes == null) {
            return object._iterator();
        }
        else {
            var objectState = changes.getFloorChanges(txn.getRevision());
            return (objectState != null) ? objectState._iterator() : object._iterator();
        }
    }

//endregion
//region--- Update ---

    @Override
    public void inject(ObjectbasedLongList<WLongList> object, long e1, Txn tx) {
        // Content edits go through applyChange with true; setRevision below passes false.
        super.applyChange(object, tx, true, (changes, revision, obj) -> changes.inject(revision, e1, obj));
    }

    @Override
    public void inject(ObjectbasedLongList<WLongList> object, long[] theEs, int first, int num, Txn tx) {
        super.applyChange(object, tx, true, (changes, revision, obj) -> changes.inject(revision, theEs, first, num, obj));
    }

    @Override
    public void replaceAt(ObjectbasedLongList<WLongList> object, int first, long e1, Txn tx) {
        super.applyChange(object, tx, true, (changes, revision, obj) -> changes.replaceAt(revision, first, e1, obj));
    }

    @Override
    public void replaceAt(ObjectbasedLongList<WLongList> object, int first, long[] theEs, int offset, int num, Txn tx) {
        super.applyChange(object, tx, true, (changes, revision, obj) -> changes.replaceAt(revision, first, theEs, offset, num, obj));
    }

    @Override
    public void trim(ObjectbasedLongList<WLongList> object, Txn tx) {
        super.applyChange(object, tx, true, LongListChanges::trim);
    }

    @Override
    public void clear(ObjectbasedLongList<WLongList> object, Txn tx) {
        super.applyChange(object, tx, true, LongListChanges::clear);
    }

    @Override
    public void sort(ObjectbasedLongList<WLongList> object, Txn tx) {
        super.applyChange(object, tx, true, LongListChanges::sort);
    }

//endregion
//region--- Revisioning ---

    @Override
    public int revision(ObjectbasedLongList<WLongList> object, Txn tx) {
        var txn = (AbstractTxn) tx;
        var changes = super.getChanges(ObjectbaseTrojan._getOid(object));
        // With changes, revisionAt resolves the number for the transaction's revision against the
        // object; otherwise the object's own value is used.
        return (changes != null)
            ? changes.revisionAt(txn.getRevision(), object)
            : object._revision();
    }

    @Override
    public void setRevision(ObjectbasedLongList<WLongList> object, Txn tx, int r) {
        super.applyChange(object, tx, false, (changes, revision, obj) -> changes.putRevision(revision, r));
    }

//endregion
//region--- Persistence ---

    @Override
    void applyChangeBody(int formatVersion, @NotNull ObjectbasedLongList<WLongList> collection,
                     @NotNull ValueReader reader, @NotNull WriteTxnImpl<?> tx) throws IOException {
        // The revision comes first in all formats. Only formats 13 and 20 carry the clear flag, so
        // format 8 data always takes the delta branch.
        collection.o_setRevision(reader.readInt());
        boolean clear = false;
        if (formatVersion != TYPE_LIST) {
            clear = reader.readBoolean();
        }
        // A cleared revision carries no delta after the flag in format 13.
        if (clear) {
            collection.clear();
        }
        if (!clear || formatVersion == TYPE_LIST_CLEAR_AND_DELTA) {
            // Replace runs before inject because the replace range lies within the old size and
            // the injected values are the elements past it. Zero counts skip the call and read no
            // values.
            int i = reader.readInt();
            int replaceCount = reader.readInt();
            if (replaceCount > 0)
                collection.replaceAt(i, readLongs(reader, replaceCount), 0, replaceCount);
            int injectCount = reader.readInt();
            if (injectCount > 0)
                collection.inject(readLongs(reader, injectCount), 0, injectCount);
        }
    }

    @Override
    void beamChangeBody(@NotNull ObjectbasedLongList<WLongList> collection,
                      @NotNull Revision rev, @NotNull WriteTxnImpl<?> tx, @NotNull ValueWriter writer,
                      @NotNull LongListChanges changes) throws IOException {
        // Layout must match applyChangeBody: revision, then the flag and delta from writeChangeRange.
        writer.writeInt(changes.revisionAt(rev, collection));
        this.writeChangeRange(changes, collection, rev, writer);
    }

    @Override
    int getFormatVersion() {
        // Writing always uses the newest layout; TYPE_LIST and TYPE_LIST_CLEARABLE are only read.
        return TYPE_LIST_CLEAR_AND_DELTA;
    }

    @Override
    @NotNull ISet<Integer> supportedVersions() {
        return ISet.of(TYPE_LIST, TYPE_LIST_CLEARABLE, TYPE_LIST_CLEAR_AND_DELTA);
    }

    @Override
    @NotNull LongListChanges createChanges() {
        return new LongListChanges();
    }

    private long @NotNull [] readLongs(@NotNull ValueReader reader, int count) throws IOException {
        long[] result = new long[count];
        for (int j = 0; j < count; j++) {
            result[j] = reader.readLong();
        }
        return result;
    }

    private void writeChangeRange(@NotNull LongListChanges changes, @NotNull ObjectbasedLongList<WLongList> collection, @NotNull Revision rev, @NotNull ValueWriter writer) throws IOException {
        ObjectbasedLongList cur = changes.getExactChanges(rev);
        if (cur == null) {
            // No changes in this revision: write an empty change set.
            writer.writeBoolean(false);
            writer.writeInt(0);
            writer.writeInt(0);
            writer.writeInt(0);
        }
        else {
            // The delta is taken against the state at the base revision, or against the persisted
            // collection when that revision has no recorded state.
            ObjectbasedLongList origState = changes.getFloorChanges(rev.getBaseRevision());
            if (origState == null) {
                origState = collection;
            }
            int prevSize = origState._size();
            int newSize = cur._size();
            // Only clear() shrinks a list, so a shorter list is sent as the flag and then a delta
            // against the emptied list, which injects every element. Empty to empty writes an
            // empty delta.
            if (prevSize > newSize) {
                // Special case: The change involves a clear(), so we write the clear flag.
                writer.writeBoolean(true);
                prevSize = 0;
            }
            else {
                // Otherwise, write combination of replace/inject ops.
                writer.writeBoolean(false);
            }
            // The delta can only replace and append, so the list must not shrink against the
            // state it is taken against.
            assert prevSize <= newSize;
            // After both loops, [commonStart, commonEnd_inclusive) is the narrowest range within
            // the old size that holds every changed position. Example: old [1,2,3,4] and new
            // [1,9,3,4,5] give start 1, count 1 with 9, then inject count 1 with 5.
            int commonStart = 0;
            int commonEnd_inclusive = prevSize;
            while (commonStart < commonEnd_inclusive && origState._get(commonStart) == cur._get(commonStart))
                ++commonStart;
            // This loop also stops at commonStart, so the count never goes negative. When nothing
            // differs, the first loop reaches prevSize and the count is 0.
            while (commonStart < commonEnd_inclusive && origState._get(commonEnd_inclusive - 1) == cur._get(commonEnd_inclusive - 1))
                --commonEnd_inclusive;

            writer.writeInt(commonStart);
            writer.writeInt(commonEnd_inclusive - commonStart);
            for (int k = commonStart; k < commonEnd_inclusive; k++) {
                writer.writeLong(cur._get(k));
            }
            // Everything past the old size is appended on read through inject.
            writer.writeInt(newSize - prevSize);
            for (int j = prevSize; j < newSize; j++) {
                writer.writeLong(cur._get(j));
            }
        }
    }

//endregion
}
