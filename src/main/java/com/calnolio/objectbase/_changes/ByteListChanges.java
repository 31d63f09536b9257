package com.calnolio.objectbase._changes;

import com.calnolio.base.collection.list.WByteList;
import com.calnolio.base.scotty.underthehood.objectbase.ObjectbasedByteList;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.objectbase._internal.Revision;

import java.util.Collections;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Records changes for a byte list by revision.
 *
 * @see ObjectbasedByteList
 * @see RevisionChangeLog
 */
@EnhancedBySuperJava
public final class ByteListChanges extends RevisionChangeLog<ObjectbasedByteList<WByteList>> {

    /**
     * Revision-sorted map of full list snapshots. floorEntry relies on this ordering to inherit
     * from earlier revisions.
     */
    private final NavigableMap<Revision, ObjectbasedByteList<WByteList>> changesByRevision
            = Collections.synchronizedNavigableMap(new TreeMap<>());

    @Override
    public void writeToDatabase(@NotNull ObjectbasedByteList<WByteList> changedList, @NotNull Revision revision) {
        // The base log is persisted before the list snapshot for the same revision replaces the
        // list's contents.
        super.writeToDatabase(changedList, revision);
        // Removal consumes this revision's snapshot. Snapshots of other revisions stay in place.
        ObjectbasedByteList<WByteList> changes = changesByRevision.remove(revision);
        if (changes != null) {
            changedList._reset(changes);
        }
    }

    @Override
    public boolean isEmpty() {
        // Both this map and the base log must be empty for the whole log to count as empty.
        return changesByRevision.isEmpty() && super.isEmpty();
    }

    @Override
    public void clear(@NotNull Revision revision) {
        super.clear(revision);
        // Drops this revision's snapshot without touching neighbouring revisions.
        changesByRevision.remove(revision);
    }

    /**
     * @see ObjectbasedByteList#_inject(byte)
     */
    public void inject(@NotNull Revision revision, byte v, @NotNull ObjectbasedByteList<WByteList> committedList) {
        getOrCreateChanges(revision, committedList, true)._inject(v);
    }

    /**
     * @see ObjectbasedByteList#_inject(byte[], int, int)
     */
    public void inject(@NotNull Revision revision, @NotNull byte[] values, int offset, int len, @NotNull ObjectbasedByteList<WByteList> committedList) {
        getOrCreateChanges(revision, committedList, true)._inject(values, offset, len);
    }

    /**
     * @see ObjectbasedByteList#_replaceAt(int, byte)
     */
    public void replaceAt(@NotNull Revision revision, int index, byte element, @NotNull ObjectbasedByteList<WByteList> committedList) {
        getOrCreateChanges(revision, committedList, true)._replaceAt(index, element);
    }

    /**
     * @see ObjectbasedByteList#_replaceAt(int, byte[], int, int)
     */
    public void replaceAt(@NotNull Revision revision, int index, @NotNull byte[] values, int offset, int len, @NotNull ObjectbasedByteList<WByteList> committedList) {
        getOrCreateChanges(revision, committedList, true)._replaceAt(index, values, offset, len);
    }

    /**
     * @see ObjectbasedByteList#_trim()
     */
    public void trim(@NotNull Revision revision, @NotNull ObjectbasedByteList<WByteList> committedList) {
        getOrCreateChanges(revision, committedList, true)._trim();
    }

    /**
     * @see ObjectbasedByteList#_clear()
     */
    public void clear(@NotNull Revision revision, @NotNull ObjectbasedByteList<WByteList> committedList) {
        // Explicitly do not copy the committed list at this step, because we want to clear it anyway.
        getOrCreateChanges(revision, committedList, false)._clear();
    }

    /**
     * @return the exact changes recorded for the specified {@code revision}, or {@code null}
     * if no changes have been recorded for this revision yet
     */
    @Nullable
    ObjectbasedByteList<WByteList> getChangesExact(@NotNull Revision revision) {
        return changesByRevision.get(revision);
    }

    /**
     * @return potentially inherited changes at or prior to the specified {@code revision},
     * or {@code null} if no changes, neither recorded exactly, nor inherited from prior
     * revisions are found
     */
    @Nullable
    ObjectbasedByteList<WByteList> getChangesAtOrBefore(@NotNull Revision revision) {
        Map.Entry<Revision, ObjectbasedByteList<WByteList>> entry = changesByRevision.floorEntry(revision);
        // Yields the exact revision's snapshot or the closest earlier one, never a later one.
        return entry != null ? entry.getValue() : null;
    }

    @NotNull
    private ObjectbasedByteList<WByteList> getOrCreateChanges(@NotNull Revision revision,
                                                              @NotNull ObjectbasedByteList<WByteList> committedList, boolean populateFromCommittedList) {

        // The starting point is the closest snapshot at or before this revision, falling back to
        // the committed list. Example: with snapshots at 2 and 6, a first edit at 9 copies 6.
        Map.Entry<Revision, ObjectbasedByteList<WByteList>> lastChangesEntry = changesByRevision.floorEntry(revision);
        ObjectbasedByteList<WByteList> lastChanges = (lastChangesEntry != null) ? lastChangesEntry.getValue() : null;
        ObjectbasedByteList<WByteList> basicList = lastChanges != null ? lastChanges : committedList;
        // An existing snapshot for this revision is reused. The clone runs only when the revision
        // has none yet.
        return changesByRevision.computeIfAbsent(revision, (k) -> cloneOrEmpty(basicList, populateFromCommittedList));
    }

    @NotNull
    private ObjectbasedByteList<WByteList> cloneOrEmpty(@NotNull ObjectbasedByteList<WByteList> committedList, boolean populateFromCommittedList) {
        if (populateFromCommittedList) {
            // The copy keeps later edits away from the list it was taken from.
            return committedList._clone(true);
        }

        // the call to _clear() will take care of the contents
        return (ObjectbasedByteList<WByteList>) WByteList.of();
    }
}
