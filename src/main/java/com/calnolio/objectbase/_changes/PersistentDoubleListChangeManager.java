package com.calnolio.objectbase._changes;

import com.calnolio.base.collection.iterate.DoubleIterator;
import com.calnolio.base.collection.list.WDoubleList;
import com.calnolio.base.collection.set.ISet;
import com.calnolio.base.scotty.underthehood.ValueReader;
import com.calnolio.base.scotty.underthehood.ValueWriter;
import com.calnolio.base.scotty.underthehood.objectbase.DoubleListChangeManager;
import com.calnolio.base.scotty.underthehood.objectbase.ObjectbaseTrojan;
import com.calnolio.base.scotty.underthehood.objectbase.ObjectbasedDoubleList;
import com.calnolio.base.scotty.underthehood.objectbase.Txn;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.objectbase._internal.Revision;
import com.calnolio.objectbase.txn._internal.AbstractTxn;
import com.calnolio.objectbase.txn._internal.WriteTxnImpl;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Per-transaction view and persistence of a double list. Reads prefer the change snapshot for the
 * transaction's revision over the stored list, and writes persist only a diff against the base
 * revision.
 */
@EnhancedBySuperJava
public final class PersistentDoubleListChangeManager
    extends AbstractObjectChangeManager<ObjectbasedDoubleList<WDoubleList>, DoubleListChangeManager, DoubleListChanges>
    implements DoubleListChangeManager
{
    private static final int plainTypeId = 10;
    /**
     * Older format with the full-clear flag, where a set flag ends the stream. Streams in
     * plainTypeId lack it and are read straight as replacement plus injection.
     */
    private static final int clearingTypeId = 15;
    /**
     * Current format: the full-clear flag is always followed by replacement plus injection, taken
     * against the emptied list after a full clear.
     */
    private static final int clearAndDiffTypeId = 22;


    public int size(ObjectbasedDoubleList<WDoubleList> o, Txn txn) {
        AbstractTxn at = (AbstractTxn) txn;

        DoubleListChanges changesRec = this.getChanges(ObjectbaseTrojan._getOid(o));

        if ( changesRec == null ) {
            // no tracked changes for this object
            return o._size();
        }

        // With a change record but no snapshot for this revision, the stored list is still the
        // answer below.
        ObjectbasedDoubleList<WDoubleList> changes = changesRec.getFloorChanges(at.getRevision());

        if ( changes != null ) {
            return changes._size();
        }

        return o._size();
    }


    public double get(ObjectbasedDoubleList<WDoubleList> o, int index, Txn txn) {
        AbstractTxn at = (AbstractTxn) txn;

        DoubleListChanges changesRec = this.getChanges(ObjectbaseTrojan._getOid(o));

        if ( changesRec == null ) {
            // no tracked changes for this object
            return o._get(index);
        }

        ObjectbasedDoubleList<WDoubleList> changes = changesRec.getFloorChanges(at.getRevision());

        if ( changes != null ) {
            return changes._get(index);
        }

        return o._get(index);
    }


    public double[] toArray(ObjectbasedDoubleList<WDoubleList> o, Txn txn) {
        AbstractTxn at = (AbstractTxn) txn;

        DoubleListChanges changesRec = this.getChanges(ObjectbaseTrojan._getOid(o));

        if ( changesRec == null ) {
            // no tracked changes for this object
            return o._toArray();
        }

        ObjectbasedDoubleList<WDoubleList> changes = changesRec.getFloorChanges(at.getRevision());

        if ( changes != null ) {
            return changes._toArray();
        }

        return o._toArray();
    }


    public DoubleIterator iterator(ObjectbasedDoubleList<WDoubleList> o, Txn txn) {
        AbstractTxn at = (AbstractTxn) txn;

        DoubleListChanges changesRec = this.getChanges(ObjectbaseTrojan._getOid(o));

        if ( changesRec == null ) {
            // no tracked changes for this object
            return o._iterator();
        }

        ObjectbasedDoubleList<WDoubleList> changes = changesRec.getFloorChanges(at.getRevision());

        if ( changes != null ) {
            return changes._iterator();
        }

        return o._iterator();
    }


    //
    // change methods
    //

    public void inject(ObjectbasedDoubleList<WDoubleList> o, double value, Txn txn) {
        applyChange(o, txn, true, (changes, rev, original) ->
        {
            changes.inject(rev, value, original);
        });
    }


    public void inject(ObjectbasedDoubleList<WDoubleList> o, double[] values, int offset, int len, Txn txn) {
        applyChange(o, txn, true, (changes, rev, original) ->
        {
            changes.inject(rev, values, offset, len, original);
        });
    }


    public void replaceAt(ObjectbasedDoubleList<WDoubleList> o, int index, double value, Txn txn) {
        applyChange(o, txn, true, (changes, rev, original) ->
        {
            changes.replaceAt(rev, index, value, original);
        });
    }


    public void replaceAt(ObjectbasedDoubleList<WDoubleList> o, int index, double[] values, int offset, int len, Txn txn) {
        applyChange(o, txn, true, (changes, rev, original) ->
        {
            changes.replaceAt(rev, index, values, offset, len, original);
        });
    }


    public void trim(ObjectbasedDoubleList<WDoubleList> o, Txn txn) {
        applyChange(o, txn, true, DoubleListChanges::trim);
    }


    public void clear(ObjectbasedDoubleList<WDoubleList> o, Txn txn) {
        applyChange(o, txn, true, DoubleListChanges::clear);
    }


    public void sort(ObjectbasedDoubleList<WDoubleList> o, Txn txn) {
        applyChange(o, txn, true, DoubleListChanges::sort);
    }


    //
    // revision methods
    //

    @Override
    public int revision(ObjectbasedDoubleList<WDoubleList> o, Txn txn) {
        AbstractTxn at = (AbstractTxn) txn;

        DoubleListChanges changesRec = this.getChanges(ObjectbaseTrojan._getOid(o));

        if ( changesRec == null ) {
            // no tracked changes for this object
            return o._revision();
        }

        return changesRec.revisionAt(at.getRevision(), o);
    }


    @Override
    public void setRevision(ObjectbasedDoubleList<WDoubleList> o, Txn txn, int revision) {
        applyChange(o, txn, false, (changes, rev, list) ->
        {
            changes.putRevision(rev, revision);
        });
    }


    //
    // IO methods
    //

    @Override
    void applyChangeBody(int format, @NotNull ObjectbasedDoubleList<WDoubleList> o, @NotNull ValueReader io, @NotNull WriteTxnImpl<?> txn) throws IOException {
        // The revision comes first and is applied even when the list is then fully cleared.
        o.o_setRevision(io.readInt());

        boolean fullClear = false;
        // The flag must be read only for the clearing formats, or a plain-format stream would be
        // misread by one value.
        if ( format != plainTypeId ) {
            fullClear = io.readBoolean();
        }

        if ( fullClear ) {
            o.clear();
            // nothing to merge in the older clearing format since all changes are gone
            if ( format == clearingTypeId ) {
                return;
            }
        }

        // merge changes on top
        final int replaceStart = io.readInt();
        final int replaceLen = io.readInt();
        // Replacement is applied before injection, the same order writeDiff writes them, because
        // its indices lie within the old length.
        if ( replaceLen > 0 ) {
            o.replaceAt(replaceStart, this.readValues(io, replaceLen), 0, replaceLen);
        }

        final int injectLen = io.readInt();
        if ( injectLen > 0 ) {
            o.inject(this.readValues(io, injectLen), 0, injectLen);
        }
    }


    @Override
    void beamChangeBody(@NotNull ObjectbasedDoubleList<WDoubleList> o, @NotNull Revision revision, @NotNull WriteTxnImpl<?> txn, @NotNull ValueWriter io, @NotNull DoubleListChanges change) throws IOException {
        // The revision is written ahead of the diff, matching the order applyChangeBody expects.
        io.writeInt(change.revisionAt(revision, o));
        this.writeDiff(change, o, revision, io);
    }

    @Override
    int getFormatVersion() {
        // New data is always written in the clear-and-diff format, while all formats stay readable.
        return clearAndDiffTypeId;
    }

    @NotNull
    @Override
    ISet<Integer> supportedVersions() {
        return ISet.of(plainTypeId, clearingTypeId, clearAndDiffTypeId);
    }

    @NotNull
    @Override
    DoubleListChanges createChanges() {
        return new DoubleListChanges();
    }


    //
    // helper methods
    //

    private double @NotNull [] readValues(@NotNull ValueReader io, int count) throws IOException {
        double[] values = new double[count];
        for ( int i = 0; i < count; ++i ) {
            values[i] = io.readDouble();
        }

        return values;
    }


    private void writeDiff(@NotNull DoubleListChanges change, @NotNull ObjectbasedDoubleList<WDoubleList> object, @NotNull Revision revision, @NotNull ValueWriter io) throws IOException {
        ObjectbasedDoubleList<WDoubleList> newList = change.getExactChanges(revision);
        // This is the empty clearing-format layout: no full clear, replacement start 0, length 0,
        // and injection length 0. applyChangeBody then changes nothing but the revision.
        if ( newList == null ) {
            // no changes
            io.writeBoolean(false).writeInt(0).writeInt(0).writeInt(0);
            return;
        }

        // The diff is taken against the state at the base revision, falling back to the stored
        // list.
        ObjectbasedDoubleList<WDoubleList> original = change.getFloorChanges(revision.getBaseRevision());
        if ( original == null ) {
            // no previous changes
            original = object;
        }

        int origLen = original._size();
        int newLen = newList._size();
        // Only clear() shrinks a list, so a full clear is encoded when the list became shorter, and
        // the diff after it is taken against the emptied list. An empty list stays empty through
        // the normal path with zero lengths.
        if ( origLen > newLen ) {
            // case: full clear, then every value is injected
            io.writeBoolean(true);
            origLen = 0;
        }
        else {
            // not a full clear
            io.writeBoolean(false);
        }

        // A diff can only replace values in place and append, so the list must not be shorter
        // than the state the diff is taken against.
        assert (origLen <= newLen);

        // overwritten values are found as a subsequence origList in newList
        // determine length of prefix and suffix following them
        int startIdx = 0;
        while ( startIdx < origLen && original._get(startIdx) == newList._get(startIdx) ) {
            ++startIdx;
        }

        int endIdx = origLen;
        // Bounding by startIdx keeps the suffix from overlapping the prefix. With [5,5] becoming
        // [5,5,5], the prefix covers both values and the replacement length is 0.
        while ( startIdx < endIdx && original._get(endIdx - 1) == newList._get(endIdx - 1) ) {
            --endIdx;
        }

        // write replacement
        io.writeInt(startIdx).writeInt(endIdx - startIdx);
        // With [1,2,3] becoming [1,9,3,4], startIdx is 1 and endIdx is 2. The writer emits
        // replacement start 1, length 1, value 9, then injection length 1, value 4.
        for ( int i = startIdx; i < endIdx; ++i ) {
            io.writeDouble(newList._get(i));
        }

        // write injection
        io.writeInt(newLen - origLen);
        for ( int i = origLen; i < newLen; ++i ) {
            io.writeDouble(newList._get(i));
        }
    }
}
