/*
 * Answers reads on persistent maps from the view of a transaction's revision, records that
 * transaction's writes, and serializes or replays one revision's map changes. Reads look up the
 * change record for the map's oid and fall back to the map's own data when there is none. Most
 * writers first read the current value in the transaction's view, then record a put, extract or
 * clear in the changes from getTxnChanges, then call checkLockAndRegisterChange. beamChangeBody
 * writes the superclass data, a clear flag, the put entries and the removed keys, and
 * applyChangeBody reads them back in that order and replays them through this class's own mutating
 * methods, so replay goes through the same change recording as a live write.
 */
package com.calnolio.objectbase._changes;

import com.calnolio.base.collection.iterate.ObjectIterable;
import com.calnolio.base.collection.iterate.ObjectIterator;
import com.calnolio.base.collection.map.RMap;
import com.calnolio.base.collection.set.ISet;
import com.calnolio.base.scotty.underthehood.ValueReader;
import com.calnolio.base.scotty.underthehood.ValueWriter;
import com.calnolio.base.scotty.underthehood.objectbase.MapChangeManager;
import com.calnolio.base.scotty.underthehood.objectbase.ObjectbaseTrojan;
import com.calnolio.base.scotty.underthehood.objectbase.ObjectbasedMap;
import com.calnolio.base.scotty.underthehood.objectbase.Txn;
import com.calnolio.base.sugar.DuplicateElementException;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.objectbase._internal.Revision;
import com.calnolio.objectbase.txn._internal.AbstractTxn;
import com.calnolio.objectbase.txn._internal.DirectWriteTxn;
import com.calnolio.objectbase.txn._internal.WriteTxnImpl;

import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@EnhancedBySuperJava
public final class PersistentMapChangeManager
    extends AbstractCollectionChangeManager<ObjectbasedMap<?, ?, ?>,
        MapChangeManager, MapChanges> implements MapChangeManager {

    /**
     * The only format this manager writes (getFormatVersion) and the only one it accepts when
     * reading (supportedVersions).
     */
    private static final int TYPE_MAP = 3;

    @Override
    public <K, V> int size(ObjectbasedMap<?, K, V> object, Txn tx) {
        var txn = (AbstractTxn) tx;
        var changes = super.getChanges(ObjectbaseTrojan._getOid(object));
        if (changes != null) {
            // With a change record, the size comes from sizeOf, which resolves it at the
            // transaction's revision against the map object.
            return changes.sizeOf(txn.getRevision(), object);
        }
        else {
            return object._size();
        }
    }

    @Override
    public <K, V> boolean containsKey(ObjectbasedMap<?, K, V> object, K key, Txn tx) {
        var txn = (AbstractTxn) tx;
        var changes = super.getChanges(ObjectbaseTrojan._getOid(object));
        // A null record means no transaction has changed this map, so the map's own data is
        // already the view every revision sees.
        if (changes == null) {
            return object._containsKey(key);
        }
        else {
            return changes.containsKeyInMap(txn.getRevision(), object, key);
        }
    }

    @Override
    public <K, V> V getOrNull(ObjectbasedMap<?, K, V> object, K key, Txn tx) {
        var txn = (AbstractTxn) tx;
        var changes = super.getChanges(ObjectbaseTrojan._getOid(object));
        if (changes == null) {
            return object._getOrNull(key);
        }
        else {
            return changes.getFromMap(txn.getRevision(), object, key);
        }
    }

    @Override
    public <K, V> ObjectIterator<RMap.Entry<K, V>> iterator(ObjectbasedMap<?, K, V> object, Txn tx) {
        var txn = (AbstractTxn) tx;
        var changes = super.getChanges(ObjectbaseTrojan._getOid(object));
        if (changes == null) {
            return object._iterator();
        }
        else {
            return changes.iteratorOf(txn.getRevision(), object);
        }
    }

    @Deprecated(forRemoval = true)
    @Override
    public <K, V> ObjectIterable<V> values(ObjectbasedMap<?, K, V> object, Txn tx) {
        throw new IllegalStateException("not called");
    }

    @Override
    public <K, V> void inject(ObjectbasedMap<?, K, V> object, K key, V value, Txn tx) {
        var txn = (AbstractTxn) tx;
        // A map created in this transaction is written straight into the object with no change
        // record; the assert ties this path to DirectWriteTxn.
        if (txn.isNewObject(object)) {
            assert txn instanceof DirectWriteTxn;
            object._inject(key, value);
        }
        else {
            // Presence is checked in the transaction's view, so keys put earlier in it count as
            // duplicates. wasPresent is always false once it is recorded.
            var wasPresent = containsKey(object, key, tx);
            if (wasPresent) {
                throw new DuplicateElementException("already in map: '" + key + "'");
            }
            // The change is recorded before the lock check registers the object; a duplicate key
            // throws earlier, so it records nothing.
            var changes = super.getTxnChanges(object, txn);
            changes.recordPut(txn.getRevision(), key, value, object, wasPresent);
            txn.checkLockAndRegisterChange(object, true);
        }
    }

    @Override
    public <K, V> V forceReturningOldValue(ObjectbasedMap<?, K, V> object, K key, V value, Txn tx) {
        var txn = (AbstractTxn) tx;
        // A put is recorded when the key is absent or its value differs. Example: previous "a" and
        // new "a" records nothing and skips the lock check; previous "a" and new "b" records a put
        // with wasPresent true. The old value is returned, null when the key was absent.
        var prevValue = getOrNull(object, key, txn);
        // A key counts as present when its previous value is non-null.
        var wasPresent = prevValue != null;
        var hasChanges = prevValue == null || !Objects.equals(prevValue, value);
        if (hasChanges) {
            var changes = super.getTxnChanges(object, txn);
            changes.recordPut(txn.getRevision(), key, value, object, wasPresent);
            txn.checkLockAndRegisterChange(object, true);
        }
        return prevValue;
    }

    @Override
    public <K, V> void replace(ObjectbasedMap<?, K, V> object, K key, V value, Txn tx) {
        var txn = (AbstractTxn) tx;
        var prevValue = getOrNull(object, key, txn);
        // A key counts as present when its previous value is non-null.
        var wasPresent = prevValue != null;
        // Throws before anything is recorded, so a missing key leaves the transaction's changes
        // untouched.
        if (!wasPresent) throw new NoSuchElementException("not in map: " + key);
        // Putting an equal value is a no-op, with no record and no lock check.
        if (!Objects.equals(prevValue, value)) {
            var changes = super.getTxnChanges(object, txn);
            changes.recordPut(txn.getRevision(), key, value, object, true);
            txn.checkLockAndRegisterChange(object, true);
        }
    }

    @Override
    public <K, V> V presentReturningValue(ObjectbasedMap<?, K, V> object, K key, Supplier<V> supplier, Txn tx) {
        var txn = (AbstractTxn) tx;
        var prevValue = getOrNull(object, key, txn);
        var wasPresent = (prevValue != null);
        if (wasPresent) {
            return prevValue;
        }
        else {
            // The supplier runs only for an absent key; its result is recorded as a new entry and
            // returned.
            var newValue = supplier.get();
            var changes = super.getTxnChanges(object, txn);
            changes.recordPut(txn.getRevision(), key, newValue, object, false);
            txn.checkLockAndRegisterChange(object, true);
            return newValue;
        }
    }

    @Override
    public <K, V> void extractAll(ObjectbasedMap<?, K, V> object, ObjectIterable<? extends K> keys, Txn tx) {
        var txn = (AbstractTxn) tx;
        // Keys that are absent in the transaction's view are skipped without an error; each
        // present key is extracted and registered on its own.
        for (K key : keys) {
            var prevValue = getOrNull(object, key, txn);
            // A key counts as present when its previous value is non-null.
            var wasPresent = (prevValue != null);
            if (wasPresent) {
                var changes = super.getTxnChanges(object, txn);
                changes.recordExtract(txn.getRevision(), key, prevValue, object, true);
                txn.checkLockAndRegisterChange(object, true);
            }
        }
    }

    @Override
    public <K, V> V extractReturningValue(ObjectbasedMap<?, K, V> object, K key, Txn tx) {
        var txn = (AbstractTxn) tx;
        var prevValue = getOrNull(object, key, txn);
        // A key counts as present when its previous value is non-null.
        var wasPresent = (prevValue != null);
        if (!wasPresent) {
            throw new NoSuchElementException("not in map: " + key);
        }
        // Removal is recorded with the old value so it can be returned to the caller.
        var changes = super.getTxnChanges(object, txn);
        changes.recordExtract(txn.getRevision(), key, prevValue, object, true);
        txn.checkLockAndRegisterChange(object, true);
        return prevValue;
    }

    @Nullable
    @Override
    public <K, V> V absentReturningValue(ObjectbasedMap<?, K, V> object, K key, Txn tx) {
        var txn = (AbstractTxn) tx;
        var prevValue = getOrNull(object, key, txn);
        // A key counts as present when its previous value is non-null.
        var wasPresent = (prevValue != null);
        // An absent key records nothing and returns null.
        if (wasPresent) {
            var changes = super.getTxnChanges(object, txn);
            changes.recordExtract(txn.getRevision(), key, prevValue, object, true);
        }
        // Called for present and absent keys alike, with wasPresent telling whether a change was
        // made.
        txn.checkLockAndRegisterChange(object, wasPresent);
        return prevValue;
    }

    @Override
    public <K, V> void clear(ObjectbasedMap<?, K, V> object, Txn tx) {
        var txn = (AbstractTxn) tx;
        // A clear is recorded for the transaction's revision whatever the map currently holds.
        super.getTxnChanges(object, txn).recordClear(txn.getRevision(), object);
        txn.checkLockAndRegisterChange(object, true);
    }

    @Override
    public <K, V> void injectAll(ObjectbasedMap<?, K, V> object, ObjectIterable<RMap.Entry<K,V>> entries, Txn tx) {
        // When entries is not present, nothing happens: no change record is fetched and no lock
        // check is made.
        if (entries.isPresent()) {
            var txn = (AbstractTxn) tx;
            var changes = super.getTxnChanges(object, txn);
            // The lock check and registration happen once, before any entry is examined.
            txn.checkLockAndRegisterChange(object, true);
            entries.forEach(entry -> {
                var key = entry.key();
                // Null keys and values throw NullPointerException. An entry that throws does so
                // after the lock check and after earlier entries were recorded, which the abort
                // clears. Unlike inject, objects created in this transaction also go through the
                // change record.
                Objects.requireNonNull(key);
                var wasPresent = containsKey(object, key, tx);
                if (wasPresent) {
                    throw new DuplicateElementException("already in map: '" + key + "'");
                }
                var value = entry.value();
                Objects.requireNonNull(value);
                changes.recordPut(txn.getRevision(), key, value, object, wasPresent);
            });
        }
    }

    @Override
    void beamChangeBody(@NotNull ObjectbasedMap<?, ?, ?> collection, @NotNull Revision rev,
                      @NotNull WriteTxnImpl<?> tx, @NotNull ValueWriter writer,
                      @NotNull MapChanges changes) throws IOException {
        // Field order must stay in step with applyChangeBody: superclass data, clear flag, count with
        // key/value pairs, count with keys.
        super.beamChangeBody(collection, rev, tx, writer, changes);

        // Whether this revision cleared the map; it is written before the entries so that replay
        // clears first and then applies the puts.
        writer.writeBoolean(changes.isRevisionCleared(rev));

        // Each put is written as a key then a value, preceded by the count of entries.
        var puts = changes.getMapChanges(rev);
        writer.writeInt(puts.size());
        for (var entry : puts) {
            writer.writeAny(entry.key());
            writer.writeAny(entry.value());
        }

        // Only keys are written for these entries; applyChangeBody replays them as removals
        // through absentReturningValue.
        var absent = changes.getWriteMapChanges(rev);
        writer.writeInt(absent.size());
        for (var entry : absent) {
            writer.writeAny(entry.key());
        }

    }

    @Override
    @SuppressWarnings("unchecked")
    void applyChangeBody(int formatVersion, @NotNull ObjectbasedMap<?, ?, ?> collection,
                     @NotNull ValueReader reader, @NotNull WriteTxnImpl<?> tx) throws IOException {
        // The superclass fields are read first, mirroring the order in beamChangeBody.
        super.applyChangeBody(formatVersion, collection, reader, tx);

        var clear = reader.readBoolean();
        if (clear) {
            // Replaying the clear through clear() records it in the transaction's changes like a
            // live call.
            clear(collection, tx);
        }

        int forceCount = reader.readInt();
        for (int i = 0; i < forceCount; i++) {
            // Keys of the roots map are converted before use. Example: a key read back as Long 7
            // becomes Integer 7 for the roots map, while any other map keeps Long 7.
            Object key = rootKey(collection, reader.readAny(), tx);
            Object value = reader.readAny();
            // Replay uses force, so an entry whose value already matches is skipped rather than
            // recorded again.
            forceReturningOldValue((ObjectbasedMap<?, Object, Object>) collection, key, value, tx);
        }

        int absentCount = reader.readInt();
        for (int i = 0; i < absentCount; i++) {
            Object key = rootKey(collection, reader.readAny(), tx);
            // A key that is absent at replay time is not an error here; it is only registered with
            // wasPresent false.
            absentReturningValue((ObjectbasedMap<?, Object, Object>) collection, key, tx);
        }
    }

    /** The viewer reads every integral number as Long, but the roots map stays keyed by Integer. */
    private static Object rootKey(@NotNull ObjectbasedMap<?, ?, ?> collection, Object key, @NotNull WriteTxnImpl<?> tx) {
        // The roots map is recognized by reference identity with the objectbase's roots, and only
        // Long keys are narrowed with intValue.
        return key instanceof Long && collection == tx.objectbase().getRoots() ? ((Long) key).intValue() : key;
    }

    @Override
    int getFormatVersion() {
        return TYPE_MAP;
    }

    @Override
    @NotNull ISet<Integer> supportedVersions() {
        return ISet.of(TYPE_MAP);
    }

    @Override
    @NotNull MapChanges createChanges() {
        // Each map's change record is a RevisionMapChanges, created by this factory method.
        return new RevisionMapChanges();
    }
}
