/*
 * Records, per revision, how a set differs from its original contents: the elements each revision
 * added, the elements it removed and whether it cleared the set. Writes go through ensureTracked,
 * which on a revision's first write fills fresh containers from the closest tracked revision at or
 * below its base revision, so reads need only the nearest tracked revision at or below the
 * requested one. An add and a removal of the same element in one revision cancel each other
 * instead of both being stored.
 */
package com.calnolio.objectbase._changes;

import com.calnolio.base.collection.iterate.ObjectIterator;
import com.calnolio.base.collection.set.ISet;
import com.calnolio.base.collection.set.RSet;
import com.calnolio.base.collection.set.WSet;
import com.calnolio.base.scotty.underthehood.objectbase.ObjectbasedSet;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.objectbase._internal.Iterators;
import com.calnolio.objectbase._internal.Revision;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@EnhancedBySuperJava
final class RevisionSetChanges extends SetChanges {

    /**
     * Revisions that received a write, sorted so floor lookups find the nearest one at or below a
     * requested revision.
     */
    private final NavigableSet<Revision> revisions;
    /**
     * Per revision, elements added relative to the original set; each container comes from
     * _clone(false) on the original set.
     */
    @Nullable private volatile Map<Revision, ObjectbasedSet> addedElements;
    @Nullable private volatile Map<Revision, ObjectbasedSet> removedElements;
    /**
     * Revisions whose view starts from an empty set; entries leave only through discardRevision.
     */
    @Nullable private volatile Set<Revision> clearedRevisions;

    RevisionSetChanges() {
        revisions = Collections.synchronizedNavigableSet(new TreeSet<>());
    }

    /**
     * Drops every change of the revision, so reads for it fall to the next lower tracked revision
     * or to the original set. Revisions that already copied from it keep their own containers.
     */
    @Override
    void discardRevision(@NotNull Revision revision) {
        if (addedElements != null) {
            addedElements.remove(revision);
        }
        if (removedElements != null) {
            removedElements.remove(revision);
        }
        if (clearedRevisions != null) {
            clearedRevisions.remove(revision);
        }
        revisions.remove(revision);
    }

    /**
     * If the same revision had removed the element, only that removal mark is undone, which
     * restores the original set's membership. Otherwise the element is recorded as added. An
     * emptied removal container is deleted.
     */
    @Override
    void doInject(@NotNull Revision revision, @NotNull Object element, @NotNull ObjectbasedSet<?, ?> originalSet) {
        ensureTracked(revision, originalSet);

        // if we previously removed this object from the original set, lets undo the removal
        ObjectbasedSet removed = (removedElements != null) ? removedElements.get(revision) : null;
        if (removed != null && removed.contains(element)) {
            removed.extract(element);
            if (removed.isEmpty()) {
                removedElements.remove(revision);
            }
        } else {
            // remember that we have added this object
            if (addedElements == null) {
                addedElements = new ConcurrentHashMap<>();
            }
            ObjectbasedSet set = addedElements.get(revision);
            if (set == null) {
                set = originalSet._clone(false);
                addedElements.put(revision, set);
            }
            set.inject(element);
        }
    }

    /**
     * Mirror of doInject. If this revision had added the element, the add is simply undone;
     * otherwise the element is recorded as removed so it is hidden from the original set.
     */
    @Override
    void doExtract(@NotNull Revision revision, @NotNull Object element, @NotNull ObjectbasedSet originalSet) {
        ensureTracked(revision, originalSet);

        // if it has previously been added, then just undo this operation.
        ObjectbasedSet added = (addedElements != null) ? addedElements.get(revision) : null;
        if (added != null && added.contains(element)) {
            added.extract(element);
            if (added.isEmpty()) {
                addedElements.remove(revision);
            }
        } else {
            // remember that we have removed this object
            if (removedElements == null) {
                removedElements = new ConcurrentHashMap<>();
            }
            ObjectbasedSet set = removedElements.get(revision);
            if (set == null) {
                set = originalSet._clone(false);
                removedElements.put(revision, set);
            }
            set.inject(element);
        }
    }

    /**
     * Drops the revision's added and removed containers and marks it cleared, so its view becomes
     * empty and later injects build on that empty view.
     */
    @Override
    void doClear(@NotNull Revision revision, @NotNull ObjectbasedSet originalSet) {
        ensureTracked(revision, originalSet);

        // undo all changes made in this revision
        if (addedElements != null) {
            addedElements.remove(revision);
        }
        if (removedElements != null) {
            removedElements.remove(revision);
        }
        // remember that the set has been cleared
        if (clearedRevisions == null) {
            clearedRevisions = Collections.synchronizedSet(new HashSet<>());
        }
        clearedRevisions.add(revision);
    }

    /**
     * Priority: an add in the nearest tracked revision means present, then a removal mark means
     * absent, then a clear means absent; otherwise the original set decides.
     */
    @Override
    <E> boolean containsIn(@NotNull Revision revision, @NotNull ObjectbasedSet<?, E> originalSet, @NotNull E element) {
        // find changes nearest to the requested revision
        final Revision rev = floorRevision(revision);
        if (rev == null) {
            return originalSet._contains(element);
        }

        // check whether the element was added up to this revision
        ObjectbasedSet added = (addedElements != null) ? addedElements.get(rev) : null;
        if (added != null && added.contains(element)) {
            return true;
        }

        // if the element has not been added, check if this it had been removed before
        ObjectbasedSet removed = (removedElements != null) ? removedElements.get(rev) : null;
        if (removed != null && removed.contains(element)) {
            return false;
        }

        // check if the entire set was cleared
        if (clearedRevisions != null && clearedRevisions.contains(rev)) {
            return false;
        }

        // otherwise delegate the request
        return originalSet._contains(element);
    }

    /**
     * Passes the original iterator (empty if cleared), an iterator over the added elements and the
     * removed set to Iterators.createAddRemoveIterator. A missing container is replaced by an
     * empty WSet through getOrDefault.
     */
    @Override
    @NotNull
    <E> ObjectIterator<E> iteratorIn(@NotNull Revision revision, @NotNull ObjectbasedSet<?, E> originalSet) {
        // find all changes that happened in or before this revision
        final Revision rev = floorRevision(revision);

        // if we can't find a revision, just iterate the original set
        if (rev == null) {
            return originalSet._iterator();
        }

        ObjectIterator<?> it;
        if (clearedRevisions != null && clearedRevisions.contains(rev)) {
            it = ISet.of().iterator();
        } else {
            it = originalSet._iterator();
        }
        RSet<E> toAdd = (addedElements == null) ? ISet.of() : (RSet<E>) addedElements.getOrDefault(rev, (ObjectbasedSet<?, E>) WSet.of());
        RSet<E> toRemove = (removedElements == null) ? ISet.of() : (RSet<E>) removedElements.getOrDefault(rev, (ObjectbasedSet<?, E>) WSet.of());
        return Iterators.createAddRemoveIterator((ObjectIterator<E>) it, toAdd.iterator(), toRemove);
    }

    /**
     * Original size, or 0 if cleared, plus added minus removed. With original size 3, two added
     * and one removed, the result is 4; after a clear and one add it is 0 + 1 - 0 = 1.
     */
    @Override
    <E> int sizeIn(@NotNull Revision revision, @NotNull ObjectbasedSet<?, E> originalSet) {
        // get last revision containing change list
        final Revision rev = floorRevision(revision);
        if (rev == null) {
            return originalSet._size();
        }

        boolean isCleared = clearedRevisions != null && clearedRevisions.contains(rev);
        ObjectbasedSet add = (addedElements == null) ? null : addedElements.get(rev);
        int addCount = (add != null) ? add.size() : 0;
        ObjectbasedSet rem = (removedElements != null) ? removedElements.get(rev) : null;
        int remCount = (rem != null) ? rem.size() : 0;
        return (isCleared ? 0 : originalSet._size()) + addCount - remCount;
    }

    /**
     * The copy runs only on a revision's first write, because revisions.add returns false
     * afterwards. Fresh containers are filled from the closest tracked revision at or below the
     * base revision, so the new revision's later changes go into its own containers.
     */
    private void ensureTracked(@NotNull Revision revision, @NotNull ObjectbasedSet<?, ?> originalSet) {
        if (revisions.add(revision)) {
            final Revision floor = revisions.floor(revision.getBaseRevision());
            if (floor != null) {
                copyAddedElements(revision, floor, originalSet);
                copyRemovedElements(revision, floor, originalSet);
                copyClearedRevision(revision, floor);
            }
        }
    }

    /**
     * A fresh container from _clone(false) is registered and filled from the floor's added
     * elements with presentAll. Nothing is created if the floor added nothing.
     */
    private void copyAddedElements(@NotNull Revision revision, @NotNull Revision floor, @NotNull ObjectbasedSet<?, ?> originalSet) {
        if (addedElements != null) {
            ObjectbasedSet set = addedElements.get(floor);
            if (set != null) {
                ObjectbasedSet overset = originalSet._clone(false);
                addedElements.put(revision, overset);
                overset.presentAll(set);
            }
        }
    }

    /**
     * Same steps as copyAddedElements, applied to removed elements.
     */
    private void copyRemovedElements(@NotNull Revision revision, @NotNull Revision floor, @NotNull ObjectbasedSet<?, ?> originalSet) {
        if (removedElements != null) {
            ObjectbasedSet set = removedElements.get(floor);
            if (set != null) {
                ObjectbasedSet overset = originalSet._clone(false);
                removedElements.put(revision, overset);
                overset.presentAll(set);
            }
        }
    }

    /**
     * A cleared floor means the new revision also starts from an empty set.
     */
    private void copyClearedRevision(@NotNull Revision revision, @NotNull Revision floor) {
        if (clearedRevisions != null && clearedRevisions.contains(floor)) {
            clearedRevisions.add(revision);
        }
    }

    /**
     * Nearest tracked revision at or below the given one, or null if there is none.
     */
    @Nullable
    private Revision floorRevision(@NotNull Revision revision) {
        return revisions.floor(revision);
    }
}
