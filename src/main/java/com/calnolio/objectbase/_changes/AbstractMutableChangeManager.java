package com.calnolio.objectbase._changes;

import com.calnolio.base.collection.set.ISet;
import com.calnolio.base.scotty.underthehood.ValueReader;
import com.calnolio.base.scotty.underthehood.ValueWriter;
import com.calnolio.base.scotty.underthehood.objectbase.ObjectbaseTrojan;
import com.calnolio.base.scotty.underthehood.objectbase.Objectbased;
import com.calnolio.base.scotty.underthehood.objectbase.Txn;
import com.calnolio.base.sugar.Checks;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.objectbase._internal.MutableChangeManager;
import com.calnolio.objectbase._internal.Revision;
import com.calnolio.objectbase.txn.WriteTxn;
import com.calnolio.objectbase.txn._internal.WriteTxnImpl;

import java.io.IOException;
import java.util.Map;

import org.eclipse.collections.impl.map.mutable.ConcurrentHashMap;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base implementation of {@link MutableChangeManager}.
 */
@EnhancedBySuperJava
public abstract class AbstractMutableChangeManager<COLL extends Objectbased, V extends PendingChanges<COLL>> implements MutableChangeManager<COLL> {

    /**
     * One entry per object id. Entries are removed once they become empty, so the map holds only
     * objects with outstanding changes.
     */
    private final Map<Integer, V> changesByOid = new ConcurrentHashMap<>(3);

    /**
     * Returns the format version number for changes created from this instance, see
     * {@link #applyChanges(Objectbased, ValueReader, WriteTxnImpl)}.
     */
    abstract int getFormatVersion();

    /** Returns supported versions for deserializing changes. */
    @NotNull
    abstract ISet<Integer> supportedVersions();

    /**
     * @param coll the persistent collection
     * @param reader the value reader which is positioned at the change payload of the given
     *               collection
     * @param txn the write transaction
     * @throws IOException to indicate IO error
     */
    abstract void applyChangeBody(int objectFormatVersion, @NotNull COLL coll, @NotNull ValueReader reader, @NotNull WriteTxnImpl<?> txn) throws IOException;

    /**
     * @param coll          the persistent collection
     * @param endRevision   latest revision to include
     * @param txn           read/write transaction
     * @param writer        the value writer which is positioned at the change payload
     * @param changes       the changes to beam
     * @throws IOException to indicate IO error
     */
    abstract void beamChangeBody(@NotNull COLL coll,
                                 @NotNull Revision endRevision,
                                 @NotNull WriteTxnImpl<?> txn,
                                 @NotNull ValueWriter writer,
                                 @NotNull V changes) throws IOException;

    @Override
    public final void applyChanges(@NotNull COLL coll, @NotNull ValueReader reader, @NotNull WriteTxnImpl<?> txn) throws IOException {
        // Wire layout is an int format version, then a boolean presence flag, then the body only
        // if the flag is true. This must mirror the write order in beamChanges.
        int objectFormatVersion = reader.readInt();
        // An unsupported version throws before the flag or body is read.
        checkVersion(objectFormatVersion);
        boolean hasChanges = reader.readBoolean();
        if (hasChanges) {
            applyChangeBody(objectFormatVersion, coll, reader, txn);
        }
    }

    @Override
    public final void beamChanges(@NotNull COLL coll,
                                  @NotNull Revision endRevision,
                                  @NotNull WriteTxnImpl<?> txn,
                                  @NotNull ValueWriter writer) throws IOException {
        // The version is written even when there are no changes, so the reader always finds a
        // version and a flag.
        writer.writeInt(getFormatVersion());
        V changes = getChanges(ObjectbaseTrojan._getOid(coll));
        writer.writeBoolean(changes != null);
        if (changes != null) {
            beamChangeBody(coll, endRevision, txn, writer, changes);
        }
    }

    @Override
    public final void writeThrough(@NotNull COLL coll, @NotNull Revision endRevision) {
        V changes = changesByOid.get(ObjectbaseTrojan._getOid(coll));
        if (changes != null) {
            changes.writeToDatabase(coll, endRevision);
            // writeToDatabase handles a single revision, so other revisions may still be pending.
            // The entry is dropped only when nothing remains.
            removeIfEmpty(coll, changes);
        }
    }

    @Override
    public final void clearChanges(@NotNull COLL coll, @NotNull Revision endRevision) {
        V changes = changesByOid.get(ObjectbaseTrojan._getOid(coll));
        if (changes != null) {
            changes.clear(endRevision);
            removeIfEmpty(coll, changes);
        }
    }

    @Override
    public final boolean containsChanges(@NotNull COLL coll) {
        V changes = changesByOid.get(ObjectbaseTrojan._getOid(coll));
        // An entry that is present but empty counts as having no changes.
        return changes != null && !changes.isEmpty();
    }

    final void removeIfEmpty(@NotNull COLL coll, @NotNull V changes) {
        if (changes.isEmpty()) {
            changesByOid.remove(ObjectbaseTrojan._getOid(coll));
        }
    }

    @Nullable
    final V getChanges(int oid) {
        // Oid 0 is rejected, but only when assertions are enabled.
        assert oid != 0 : "Can't request changes for unknown object";
        return changesByOid.get(oid);
    }

    final void putChanges(int oid, @NotNull V changes, @NotNull Txn txn) {
        // Modifications are accepted only inside a write transaction. Otherwise this throws before
        // the map is touched.
        Checks.checkState(txn instanceof WriteTxn, "Persistent objects can only be modified within write transaction!");
        assert oid != 0 : "can't put changes to unknown object";
        // Callers may put only for an oid that has no entry yet. They must look it up with
        // getChanges first and reuse an existing entry.
        Checks.checkStateNull(changesByOid.put(oid, changes), "overwritten existing changes");
    }

    private void checkVersion(int v) {
        Checks.checkState(supportedVersions().contains(v), "unsupported version: %s", v);
    }
}
