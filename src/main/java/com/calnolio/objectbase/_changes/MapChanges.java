/*
 * Keeps, per revision, the uncommitted changes made to one objectbased map and folds them into
 * that map when the revision is written. Each synchronized record method calls an abstract hook
 * supplied by a subclass and also updates three lazily created stores: a per-revision clone
 * holding forced entries, a per-revision map of extracted keys, and a set of cleared revisions. A
 * put and an extract of the same key cancel each other's pending entry, so a key sits in at most
 * one of the two per-revision maps at any time. writeToDatabase replays the clear, then the
 * forces, then the removals, and drops the revision; clear drops it without applying anything.
 */
package com.calnolio.objectbase._changes;

import com.calnolio.base.collection.iterate.ObjectIterator;
import com.calnolio.base.collection.map.IMap;
import com.calnolio.base.collection.map.RMap;
import com.calnolio.base.collection.map.WMap;
import com.calnolio.base.scotty.underthehood.objectbase.ObjectbasedMap;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.objectbase._internal.Revision;

import java.util.Iterator;
import java.util.Map;

import org.eclipse.collections.api.set.MutableSet;
import org.eclipse.collections.impl.factory.Sets;
import org.eclipse.collections.impl.map.mutable.ConcurrentHashMap;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@EnhancedBySuperJava
public abstract class MapChanges extends ListenersChangeLog<ObjectbasedMap<?, ?, ?>> {
    // entries to force into the map per revision
    @Nullable
    private volatile Map<Revision, ObjectbasedMap<?, Object, Object>> maps;
    // keys to remove from the map per revision
    @Nullable
    private volatile Map<Revision, WMap<Object, Object>> writeMaps;
    // revisions in which the map was cleared
    @Nullable
    private volatile MutableSet<Revision> clearedRevisions;

    /**
     * The parent's write runs first; then this revision's pending map changes are folded into the
     * stored map, and only then does the subclass discard its own per-revision writes.
     */
    @Override
    public void writeToDatabase(@NotNull ObjectbasedMap map, @NotNull Revision revision) {
        super.writeToDatabase(map, revision);
        applyChanges(map, revision);
        discardWrites(revision);
    }

    /**
     * Abandons the revision: all three stores lose it and the subclass drops its writes, so none
     * of its changes reach the map.
     */
    @Override
    public final void clear(@NotNull Revision revision) {
        super.clear(revision);
        removeRevision(revision);
        discardWrites(revision);
    }

    @Override
    public boolean isEmpty() {
        // True only when no store holds any revision; putWrite and extractWrite remove a
        // revision's map once it empties, so that an emptied map does not keep this false.
        return (maps == null || maps.isEmpty())
                && (writeMaps == null || writeMaps.isEmpty())
                && (clearedRevisions == null || clearedRevisions.isEmpty())
                && super.isEmpty();
    }

    /**
     * The subclass hook runs before the pending entry is recorded, and the lock keeps both steps
     * together with respect to other record calls.
     */
    final synchronized <K, V> void recordPut(@NotNull Revision revision, @NotNull K key, @NotNull V value,
                                @NotNull ObjectbasedMap<?, K, V> map, boolean wasPresent) {
        putInMap(revision, key, value, map, wasPresent);
        putWrite(revision, key, value, map);
    }

    /**
     * Unlike recordPut, the pending extraction is recorded before the subclass hook runs.
     */
    final synchronized <K, V> void recordExtract(@NotNull Revision revision, @NotNull K key, @NotNull V value,
                                    @NotNull ObjectbasedMap<?, K, V> map, boolean wasPresent) {
        extractWrite(revision, key, value);
        extractInMap(revision, key, map, wasPresent);
    }

    /**
     * Marking the revision cleared discards the puts and extracts recorded for it so far; later
     * records in the same revision start new stores.
     */
    final synchronized <K, V> void recordClear(@NotNull Revision revision, @NotNull ObjectbasedMap<?, K, V> map) {
        clearMap(revision, map);
        markCleared(revision);
    }

    final boolean isRevisionCleared(@NotNull Revision revision) {
        return clearedRevisions != null && clearedRevisions.contains(revision);
    }

    @NotNull
    final RMap<Object, Object> getMapChanges(@NotNull Revision revision) {
        // With no entry, the empty immutable map is returned; the raw casts bridge the unchecked
        // key and value types.
        ObjectbasedMap map = maps == null ? null : maps.get(revision);
        return map == null ? (RMap) IMap.of() : (RMap) map;
    }

    @NotNull
    final RMap<Object, Object> getWriteMapChanges(@NotNull Revision revision) {
        WMap<Object, Object> map = writeMaps == null ? null : writeMaps.get(revision);
        // The empty map returned here is not put into writeMaps, so writing into it records
        // nothing.
        return map == null ? WMap.of() : map;
    }

    abstract <K, V> void putInMap(@NotNull Revision revision, @NotNull K key, @NotNull V value,
                                  @NotNull ObjectbasedMap<?, K, V> map, boolean wasPresent);

    abstract <K, V> void extractInMap(@NotNull Revision revision, @NotNull K key,
                                      @NotNull ObjectbasedMap<?, K, V> map, boolean wasPresent);

    abstract <K, V> void clearMap(@NotNull Revision revision, @NotNull ObjectbasedMap<?, K, V> map);

    abstract void discardWrites(@NotNull Revision revision);

    abstract <K, V> boolean containsKeyInMap(@NotNull Revision revision,
                                             @NotNull ObjectbasedMap<?, K, V> map, @NotNull K key);

    @Nullable
    abstract <K, V> V getFromMap(@NotNull Revision revision,
                                 @NotNull ObjectbasedMap<?, K, V> map, @NotNull K key);

    @NotNull
    abstract <K, V> ObjectIterator<RMap.Entry<K, V>> iteratorOf(@NotNull Revision revision,
                                                                @NotNull ObjectbasedMap<?, K, V> map);

    abstract <K, V> int sizeOf(@NotNull Revision revision, @NotNull ObjectbasedMap<?, K, V> map);

    private <K, V> void putWrite(@NotNull Revision revision, @NotNull K key, @NotNull V value,
                                 @NotNull ObjectbasedMap<?, K, V> map) {
        // Dropping any pending extraction of the key before forcing it keeps the key in only one
        // store; a write map that becomes empty is removed so isEmpty can report true again.
        WMap writeMap = writeMaps == null ? null : writeMaps.get(revision);
        if (writeMap != null) {
            if (writeMap.containsKey(key)) {
                writeMap.extract(key);
                if (writeMap.isEmpty()) {
                    writeMaps.remove(revision);
                }
            }
        }
        // Example: putting k→1 after extracting k in the same revision leaves k only in the clone,
        // with value 1.
        getOrCloneMap(revision, map).force(key, value);
    }

    private void extractWrite(@NotNull Revision revision, @NotNull Object key, @NotNull Object value) {
        // This mirrors putWrite: any pending forced entry for the key is dropped, and an emptied
        // clone is removed from maps.
        ObjectbasedMap convertedMap = maps == null ? null : maps.get(revision);
        if (convertedMap != null) {
            if (convertedMap.containsKey(key)) {
                convertedMap.extract(key);
                if (convertedMap.isEmpty()) {
                    maps.remove(revision);
                }
            }
        }
        // The value is stored with the key, but applyChanges uses only the keys.
        getOrCreateWriteMap(revision).force(key, value);
    }

    private void markCleared(@NotNull Revision revision) {
        // Entries recorded before the clear are dropped because applyChanges empties the whole map
        // first anyway.
        if (maps != null) {
            maps.remove(revision);
        }
        if (writeMaps != null) {
            writeMaps.remove(revision);
        }
        if (clearedRevisions == null) {
            // A synchronized set is used because isRevisionCleared reads it without holding this
            // object's lock.
            clearedRevisions = Sets.mutable.<Revision>empty().asSynchronized();
        }
        clearedRevisions.add(revision);
    }

    @NotNull
    private <K, V> ObjectbasedMap<?, K, V> getOrCloneMap(@NotNull Revision revision,
                                                         @NotNull ObjectbasedMap<?, K, V> map) {
        ObjectbasedMap convertedMap = null;
        if (maps == null) {
            maps = new ConcurrentHashMap<>(3);
        } else {
            convertedMap = maps.get(revision);
        }
        if (convertedMap == null) {
            // The first put in a revision clones the stored map with _clone(false), and that clone
            // is reused for the rest of the revision.
            convertedMap = map._clone(false);
            maps.put(revision, convertedMap);
        }
        return convertedMap;
    }

    @NotNull
    private WMap<Object, Object> getOrCreateWriteMap(@NotNull Revision revision) {
        WMap<Object, Object> writeMap = null;
        if (writeMaps == null) {
            writeMaps = new ConcurrentHashMap<>(3);
        } else {
            writeMap = writeMaps.get(revision);
        }
        if (writeMap == null) {
            // Each revision gets its own write map, created on its first extraction.
            writeMap = WMap.of();
            writeMaps.put(revision, writeMap);
        }
        return writeMap;
    }

    private void removeRevision(@NotNull Revision revision) {
        if (maps != null) {
            maps.remove(revision);
        }
        if (writeMaps != null) {
            writeMaps.remove(revision);
        }
        if (clearedRevisions != null) {
            clearedRevisions.remove(revision);
        }
    }

    private void applyChanges(@NotNull ObjectbasedMap map, @NotNull Revision revision) {
        // remove returns true only when the revision was marked, so the map is cleared once and
        // the mark is consumed in the same step; clearing first stops it from wiping the entries
        // forced below.
        if (clearedRevisions != null && clearedRevisions.remove(revision)) {
            map._clear();
        }
        // Removing instead of getting detaches the clone, so its entries are forced only by this
        // call.
        ObjectbasedMap overrideMap = maps == null ? null : maps.remove(revision);
        if (overrideMap != null) {
            Iterator iterator = overrideMap.iterator();
            while (iterator.hasNext()) {
                RMap.Entry entry = (RMap.Entry) iterator.next();
                map._force(entry.key(), entry.value());
            }
        }
        // Extracted keys are removed last; since no key is in both stores, their order relative to
        // the forces does not change the result.
        WMap writeMap = writeMaps == null ? null : writeMaps.remove(revision);
        if (writeMap != null) {
            Iterator iterator = writeMap.keys().iterator();
            while (iterator.hasNext()) {
                Object key = iterator.next();
                map._absentReturningValue(key);
            }
        }
    }
}
