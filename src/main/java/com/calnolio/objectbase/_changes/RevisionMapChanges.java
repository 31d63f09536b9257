/*
 * Records, per revision, how a map differs from its original contents, and answers reads for any
 * revision from the nearest tracked revision at or below it. Each write method first calls
 * ensureTracked, which on a revision's first write fills fresh containers from the closest tracked
 * revision at or below its base revision, so a read consults exactly one revision's recorded
 * state. A revision's differences have four parts: values set, keys removed, whether the map was
 * cleared, and a net size change. Reads check the first three in that priority order before
 * falling back to the original map.
 */
package com.calnolio.objectbase._changes;

import com.calnolio.base.collection.iterate.ObjectIterator;
import com.calnolio.base.collection.map.IMap;
import com.calnolio.base.collection.map.RMap;
import com.calnolio.base.collection.set.ISet;
import com.calnolio.base.collection.set.RSet;
import com.calnolio.base.collection.set.WSet;
import com.calnolio.base.scotty.underthehood.objectbase.ObjectbasedMap;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.objectbase._internal.Revision;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.NavigableSet;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Tracks map changes using per-revision containers.
 */
@EnhancedBySuperJava
final class RevisionMapChanges extends MapChanges {

    /**
     * Every revision that has received a write, sorted by Revision's ordering so floor lookups can
     * find the nearest one at or below a requested revision; wrapped for synchronized access.
     */
    private final NavigableSet<Revision> revisions;
    /**
     * Per revision, the keys whose values were set in that revision's view, with those values;
     * created on the first put, and each overlay comes from _clone(false) on the tracked map.
     */
    @Nullable private volatile Map<Revision, ObjectbasedMap<?, Object, Object>> overriddenMaps;
    /**
     * Per revision, keys that must not show through from the original map; putInMap and
     * extractInMap each drop the key from the other structure, so a key sits in at most one of the
     * two for a revision.
     */
    @Nullable private volatile Map<Revision, WSet<Object>> removedKeys;
    /**
     * Revisions whose view starts from an empty map instead of the original one; entries leave
     * only through discardWrites.
     */
    @Nullable private volatile Set<Revision> clearedRevisions;
    /**
     * Per revision, net entries added minus removed, which sizeOf adds to the original size, or to
     * 0 when cleared; a missing entry counts as 0.
     */
    @Nullable private volatile Map<Revision, Integer> sizeDeltas;


    RevisionMapChanges() {
        revisions = Collections.synchronizedNavigableSet(new TreeSet<>());
    }

    /**
     * Forgets every change recorded for the revision, so later reads for it resolve to the next
     * lower tracked revision, or to the original map if there is none. Revisions that already
     * copied this revision's state in ensureTracked keep their own containers.
     */
    @Override
    void discardWrites(@NotNull Revision revision) {
        if (overriddenMaps != null) {
            overriddenMaps.remove(revision);
        }
        if (removedKeys != null) {
            removedKeys.remove(revision);
        }
        if (clearedRevisions != null) {
            clearedRevisions.remove(revision);
        }
        if (sizeDeltas != null) {
            sizeDeltas.remove(revision);
        }
        revisions.remove(revision);
    }

    /**
     * Records key=value in the revision's view. A removal mark for the key in the same revision is
     * dropped first so the set value decides reads, and an emptied removal set is deleted. Only a
     * new key (wasSet false) grows the size: original size 3 plus a put of a new key gives delta
     * 1, so sizeOf returns 4, while overwriting an existing key leaves it at 3.
     */
    @Override
    void putInMap(@NotNull Revision revision, @NotNull Object key, @NotNull Object value, @NotNull ObjectbasedMap objectbasedMap, boolean wasSet) {
        ensureTracked(revision, objectbasedMap);

        // if the key was previously marked as removed, drop that mark
        WSet<Object> removed = (removedKeys != null) ? removedKeys.get(revision) : null;
        if (removed != null && removed.contains(key)) {
            removed.extract(key);
            if (removed.isEmpty()) {
                removedKeys.remove(revision);
            }
        }

        // overwrite overridden map and use new value
        if (overriddenMaps == null) {
            overriddenMaps = new ConcurrentHashMap<>();
        }
        ObjectbasedMap<?, Object, Object> changes = overriddenMaps.get(revision);
        if (changes == null) {
            changes = objectbasedMap._clone(false);
            overriddenMaps.put(revision, changes);
        }
        changes.force(key, value);

        // if it was a completely new entry, increment the overall size of the map for this revision
        if (!wasSet) {
            incrementSize(revision);
        }
    }

    /**
     * Hides the key in the revision's view. Any value set for it in this revision is dropped, and
     * the key is added to the removal set so reads also stop falling through to the original map.
     * isRemove says whether an entry actually disappeared; only then does the size delta fall by
     * one.
     */
    @Override
    void extractInMap(@NotNull Revision revision, @NotNull Object key, @NotNull ObjectbasedMap objectbasedMap, boolean isRemove) {
        ensureTracked(revision, objectbasedMap);

        // remove value from overridden map if it has been set
        ObjectbasedMap<?, Object, Object> map = (overriddenMaps != null) ? overriddenMaps.get(revision) : null;
        if (map != null && map.containsKey(key)) {
            map.extract(key);
            if (map.isEmpty()) {
                overriddenMaps.remove(revision);
            }
        }

        // remember that we need to delete the key
        if (removedKeys == null) {
            removedKeys = new ConcurrentHashMap<>();
        }
        // computeIfAbsent on the ConcurrentHashMap creates the revision's removal set atomically
        // on first use.
        removedKeys.computeIfAbsent(revision, k -> WSet.of())
                .inject(key);

        // update map size
        if (isRemove) {
            decrementSize(revision);
        }
    }

    /**
     * Makes the revision's view empty: drops its overlay, removal marks and size delta, and marks
     * it cleared so reads no longer consult the original map. Later puts in the same revision
     * build on the empty view; after clearing a 5-entry map, one new put gives size 0 + 1 = 1.
     */
    @Override
    void clearMap(@NotNull Revision revision, @NotNull ObjectbasedMap objectbasedMap) {
        ensureTracked(revision, objectbasedMap);

        // clear all changes associated with this revision
        if (overriddenMaps != null) {
            overriddenMaps.remove(revision);
        }
        if (removedKeys != null) {
            removedKeys.remove(revision);
        }
        if (clearedRevisions == null) {
            clearedRevisions = Collections.synchronizedSet(new HashSet<>());
        }
        clearedRevisions.add(revision);

        if (sizeDeltas != null) {
            sizeDeltas.remove(revision);
        }
    }

    /**
     * Resolves the key against the nearest tracked revision at or below the requested one. A value
     * set there means present, a removal mark means absent, a clear means absent, and otherwise
     * the original map decides. With no tracked revision at or below, the original map answers
     * directly.
     */
    @Override
    <K, V> boolean containsKeyInMap(@NotNull Revision revision, @NotNull ObjectbasedMap<?, K, V> originalMap, @NotNull K key) {
        // walk down, check if the value has been overridden first
        final Revision rev = floorRevision(revision);
        if (rev == null) {
            return originalMap._containsKey(key);
        }

        // check if it's in overridden map
        ObjectbasedMap<?, K, V> map = (overriddenMaps != null) ? (ObjectbasedMap<?, K, V>) overriddenMaps.get(rev) : null;
        if (map != null && map.containsKey(key)) {
            return true;
        }

        // check if the entry was removed
        WSet<Object> keys = (removedKeys != null) ? removedKeys.get(rev) : null;
        if (keys != null && keys.contains(key)) {
            return false;
        }

        // check if clear was called
        if (clearedRevisions != null && clearedRevisions.contains(rev)) {
            return false;
        }

        // otherwise delegate the call
        return originalMap._containsKey(key);
    }

    /**
     * Uses the same lookup order as containsKeyInMap. Returns the overlay value, null for removed
     * or cleared keys, and otherwise the original map's value.
     */
    @Nullable
    @Override
    <K, V> V getFromMap(@NotNull Revision revision, @NotNull ObjectbasedMap<?, K, V> originalMap, @NotNull K key) {
        // walk down, check if the value has been overridden first
        final Revision rev = floorRevision(revision);
        if (rev == null) {
            return originalMap._getOrNull(key);
        }

        // check if it's in overridden map
        ObjectbasedMap<?, K, V> map = (overriddenMaps != null) ? (ObjectbasedMap<?, K, V>) overriddenMaps.get(rev) : null;
        if (map != null && map.containsKey(key)) {
            return map.get(key);
        }

        // check if the entry was removed
        WSet<Object> keys = (removedKeys != null) ? removedKeys.get(rev) : null;
        if (keys != null && keys.contains(key)) {
            return null;
        }

        // check if clear was called
        if (clearedRevisions != null && clearedRevisions.contains(rev)) {
            return null;
        }

        // otherwise delegate the call
        return originalMap._getOrNull(key);
    }

    /**
     * Merges the two sources. Entries of the original map, or none if the revision was cleared,
     * come first, skipping keys the revision overrode or removed; then every overlay entry
     * follows. Overlay keys are passed as hiddenKeys so an overridden key appears once, with its
     * new value. With original {a=1,b=2}, b set to 3 and a removed: a is removed and b is hidden,
     * so the only entry is b=3 from the overlay.
     */
    @NotNull
    @Override
    <K, V> ObjectIterator<RMap.Entry<K, V>> iteratorOf(@NotNull Revision revision, @NotNull ObjectbasedMap<?, K, V> originalMap) {
        final Revision rev = floorRevision(revision);

        // if we can't find a revision, just iterate the original map
        if (rev == null) {
            return originalMap._iterator();
        }

        ObjectIterator<RMap.Entry<K, V>> origIter;
        if (clearedRevisions != null && clearedRevisions.contains(rev)) {
            origIter = ISet.<RMap.Entry<K, V>>of().iterator();
        } else {
            origIter = originalMap._iterator();
        }

        RSet<K> toRemove = (removedKeys == null) ? null : (RSet<K>) removedKeys.get(rev);
        ObjectbasedMap<?, K, V> changedMap = (overriddenMaps == null) ? null : (ObjectbasedMap<?, K, V>) overriddenMaps.get(rev);
        ObjectIterator<RMap.Entry<K, V>> addIter = (changedMap == null) ? IMap.<K, V>of().iterator() : changedMap.iterator();
        RSet<K> addIterBlacklist = (changedMap == null) ? ISet.of() : ISet.ofAll(changedMap.keys());
        return new MergedEntryIterator<>(origIter, addIter, addIterBlacklist, toRemove != null ? toRemove : ISet.of());
    }

    /**
     * Original size, or 0 if the revision was cleared, plus the net delta from puts and extracts.
     * With original size 4, a clear and then two new keys put, the result is 0 + 2 = 2.
     */
    @Override
    <K, V> int sizeOf(@NotNull Revision revision, @NotNull ObjectbasedMap<?, K, V> originalMap) {
        // get last revision containing change list
        final Revision rev = floorRevision(revision);
        if (rev == null) {
            return originalMap._size();
        }

        boolean isCleared = clearedRevisions != null && clearedRevisions.contains(rev);
        Integer delta = (sizeDeltas != null) ? sizeDeltas.get(rev) : null;
        return (isCleared ? 0 : originalMap._size()) + (delta != null ? delta : 0);
    }

    /**
     * Nearest tracked revision at or below the given one, or null when none exists or every
     * tracked revision is later.
     */
    @Nullable
    private Revision floorRevision(@NotNull Revision revision) {
        return revisions.floor(revision);
    }

    /**
     * The copy runs only on a revision's first write, because revisions.add returns false
     * afterwards. The new revision's containers are filled from the closest tracked revision at or
     * below its base revision, so its changes start from what its base saw. This call must come
     * before a write method touches the revision's containers, because the copy helpers put fresh
     * containers for the revision.
     */
    private void ensureTracked(@NotNull Revision revision, @NotNull ObjectbasedMap<?, Object, Object> objectbasedMap) {
        if (revisions.add(revision)) {
            final Revision floor = revisions.floor(revision.getBaseRevision());
            if (floor != null) {
                copyOverriddenMaps(revision, floor, objectbasedMap);
                copyRemovedKeys(revision, floor);
                copyClearedRevision(revision, floor);
                copySizeDelta(revision, floor);
            }
        }
    }

    /**
     * A fresh overlay from _clone(false) is registered for the revision and then filled from the
     * floor's overlay with injectAll. Nothing is created when the floor has no overlay.
     */
    private void copyOverriddenMaps(@NotNull Revision revision, @NotNull Revision floor, @NotNull ObjectbasedMap<?, Object, Object> objectbasedMap) {
        if (overriddenMaps != null) {
            ObjectbasedMap<?, Object, Object> map = overriddenMaps.get(floor);
            if (map != null) {
                ObjectbasedMap<?, Object, Object> overmap = objectbasedMap._clone(false);
                overriddenMaps.put(revision, overmap);
                overmap.injectAll(map);
            }
        }
    }

    /**
     * Removal marks follow the same pattern: a new WSet is registered and filled from the floor's
     * set, so later extracts in this revision go into the new set.
     */
    private void copyRemovedKeys(@NotNull Revision revision, @NotNull Revision floor) {
        if (removedKeys != null) {
            WSet<Object> rems = removedKeys.get(floor);
            if (rems != null) {
                WSet<Object> copy = WSet.of();
                removedKeys.put(revision, copy);
                copy.injectAll(rems);
            }
        }
    }

    /**
     * A cleared floor means the new revision also starts from an empty map.
     */
    private void copyClearedRevision(@NotNull Revision revision, @NotNull Revision floor) {
        if (clearedRevisions != null && clearedRevisions.contains(floor)) {
            clearedRevisions.add(revision);
        }
    }

    /**
     * Integer is immutable, so after this copy the two revisions' deltas change independently.
     */
    private void copySizeDelta(@NotNull Revision revision, @NotNull Revision floor) {
        if (sizeDeltas != null) {
            Integer delta = sizeDeltas.get(floor);
            if (delta != null) {
                sizeDeltas.put(revision, delta);
            }
        }
    }

    /**
     * Adds one to the revision's delta; a missing delta becomes 1, and 2 becomes 3.
     */
    private void incrementSize(@NotNull Revision revision) {
        if (sizeDeltas == null) {
            sizeDeltas = new ConcurrentHashMap<>();
            sizeDeltas.put(revision, 1);
        } else {
            Integer delta = sizeDeltas.get(revision);
            sizeDeltas.put(revision, (delta == null) ? 1 : (delta + 1));
        }
    }

    /**
     * Mirror of incrementSize: a missing delta becomes -1, so the first extract in an unchanged
     * revision gives the original size minus one.
     */
    private void decrementSize(@NotNull Revision revision) {
        if (sizeDeltas == null) {
            sizeDeltas = new ConcurrentHashMap<>();
            sizeDeltas.put(revision, -1);
        } else {
            Integer delta = sizeDeltas.get(revision);
            sizeDeltas.put(revision, (delta == null) ? -1 : (delta - 1));
        }
    }


    /**
     * Iterator of {@link com.calnolio.base.collection.map.RMap.Entry} that first iterates over one iterator,
     * skipping hidden keys, then returns all elements from a second iterator.
     * @param <K>   type of map keys
     * @param <V>   type of map values
     */
    @EnhancedBySuperJava
    private static final class MergedEntryIterator<K, V> implements ObjectIterator<RMap.Entry<K, V>> {

        private final ObjectIterator<RMap.Entry<K, V>> baseIterator;
        private final RSet<K> hiddenKeys;
        private final ObjectIterator<RMap.Entry<K, V>> overlayIterator;
        private final RSet<K> removedKeys;
        /**
         * Entry fetched by hasNext but not yet returned; null means nothing is buffered, so
         * repeated hasNext calls do not skip entries.
         */
        private RMap.Entry<K, V> nextEntry;
        /**
         * Entry most recently handed out by next.
         */
        private RMap.Entry<K, V> lastEntry;

        /**
         * hiddenKeys are keys whose base entries are superseded by overlay entries; removedKeys
         * are keys whose base entries are dropped outright. Neither filter applies to the overlay
         * iterator.
         */
        private MergedEntryIterator(@NotNull ObjectIterator<RMap.Entry<K, V>> baseIterator,
                                    @NotNull ObjectIterator<RMap.Entry<K, V>> overlayIterator,
                                    @NotNull RSet<K> hiddenKeys,
                                    RSet<K> removedKeys) {
            this.baseIterator = baseIterator;
            this.hiddenKeys = hiddenKeys;
            this.overlayIterator = overlayIterator;
            this.removedKeys = removedKeys;
        }

        /**
         * Buffers the next entry. Base entries are drained first, skipping any whose key is hidden
         * or removed, so one call may consume several base entries. Only after the base is
         * exhausted are overlay entries returned, unfiltered.
         */
        @Override
        public boolean hasNext() {
            if (nextEntry != null) {
                return true;
            }

            // first, iterate over all elements of the original map that aren't part of the add-collection
            while (baseIterator.hasNext()) {
                RMap.Entry<K, V> next = baseIterator.next();
                if (!hiddenKeys.contains(next.key()) && !removedKeys.contains(next.key())) {
                    nextEntry = next;
                    return true;
                }
            }

            // if we've got this far then the original collection has been exhausted
            // now, return all remaining entries of the overlay map
            if (overlayIterator.hasNext()) {
                nextEntry = overlayIterator.next();
                return true;
            }

            return false;
        }

        /**
         * Calls hasNext to fill the buffer, then returns the buffered entry and clears it so the
         * following call fetches a new one.
         */
        @Override
        @NotNull
        public RMap.Entry<K, V> next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }

            lastEntry = nextEntry;
            nextEntry = null;
            return lastEntry;
        }
    }
}
