package com.calnolio.objectbase._changes;

import com.calnolio.base.collection.list.WBooleanList;
import com.calnolio.base.scotty.underthehood.objectbase.ObjectbasedBooleanList;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.objectbase._internal.Revision;

import java.util.Collections;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Records changes for a boolean list by revision.
 *
 * @see ObjectbasedBooleanList
 * @see RevisionChangeLog
 */
@EnhancedBySuperJava
public final class BooleanListChanges extends RevisionChangeLog<ObjectbasedBooleanList<WBooleanList>> {

    /**
     * Sorted by revision so floorEntry can find the nearest earlier snapshot. Each value is a full
     * copy of the list as of that revision, not a diff.
     */
    private final NavigableMap<Revision, ObjectbasedBooleanList<WBooleanList>> changesByRevision
            = Collections.synchronizedNavigableMap(new TreeMap<>());

    @Override
    public void writeToDatabase(@NotNull ObjectbasedBooleanList<WBooleanList> changedList, @NotNull Revision revision) {
        // The base log is written first. Then the persisted list is reset to this revision's
        // snapshot, if one exists.
        super.writeToDatabase(changedList, revision);
        // The snapshot is consumed by removal. Later revisions keep their own independent copies.
        ObjectbasedBooleanList<WBooleanList> changes = changesByRevision.remove(revision);
        if (changes != null) {
            changedList._reset(changes);
        }
    }

    @Override
    public boolean isEmpty() {
        // The log is empty only when both this snapshot map and the base log hold nothing.
        return changesByRevision.isEmpty() && super.isEmpty();
    }

    @Override
    public void clear(@NotNull Revision revision) {
        super.clear(revision);
        // Only this revision's snapshot is discarded. Earlier and later revisions are left alone.
        changesByRevision.remove(revision);
    }

    /**
     * @see ObjectbasedBooleanList#_inject(boolean)
     */
    public void inject(@NotNull Revision revision, boolean v, @NotNull ObjectbasedBooleanList<WBooleanList> committedList) {
        getOrCreateChanges(revision, committedList, true)._inject(v);
    }

    /**
     * @see ObjectbasedBooleanList#_inject(boolean[], int, int)
     */
    public void inject(@NotNull Revision revision, @NotNull boolean[] values, int offset, int len, @NotNull ObjectbasedBooleanList<WBooleanList> committedList) {
        getOrCreateChanges(revision, committedList, true)._inject(values, offset, len);
    }

    /**
     * @see ObjectbasedBooleanList#_replaceAt(int, boolean)
     */
    public void replaceAt(@NotNull Revision revision, int index, boolean element, @NotNull ObjectbasedBooleanList<WBooleanList> committedList) {
        getOrCreateChanges(revision, committedList, true)._replaceAt(index, element);
    }

    /**
     * @see ObjectbasedBooleanList#_replaceAt(int, boolean[], int, int)
     */
    public void replaceAt(@NotNull Revision revision, int index, @NotNull boolean[] values, int offset, int len, @NotNull ObjectbasedBooleanList<WBooleanList> committedList) {
        getOrCreateChanges(revision, committedList, true)._replaceAt(index, values, offset, len);
    }

    /**
     * @see ObjectbasedBooleanList#_trim()
     */
    public void trim(@NotNull Revision revision, @NotNull ObjectbasedBooleanList<WBooleanList> committedList) {
        getOrCreateChanges(revision, committedList, true)._trim();
    }

    /**
     * @see ObjectbasedBooleanList#_clear()
     */
    public void clear(@NotNull Revision revision, @NotNull ObjectbasedBooleanList<WBooleanList> committedList) {
        // Explicitly do not copy the committed list at this step, because we want to clear it anyway.
        getOrCreateChanges(revision, committedList, false)._clear();
    }

    /**
     * @return the exact changes recorded for the specified {@code revision}, or {@code null}
     * if no changes have been recorded for this revision yet
     */
    @Nullable
    ObjectbasedBooleanList<WBooleanList> getChangesExact(@NotNull Revision revision) {
        return changesByRevision.get(revision);
    }

    /**
     * @return potentially inherited changes at or prior to the specified {@code revision},
     * or {@code null} if no changes, neither recorded exactly, nor inherited from prior
     * revisions are found
     */
    @Nullable
    ObjectbasedBooleanList<WBooleanList> getChangesAtOrBefore(@NotNull Revision revision) {
        Map.Entry<Revision, ObjectbasedBooleanList<WBooleanList>> entry = changesByRevision.floorEntry(revision);
        // floorEntry returns the exact revision if present, otherwise the nearest earlier one.
        return entry != null ? entry.getValue() : null;
    }

    @NotNull
    private ObjectbasedBooleanList<WBooleanList> getOrCreateChanges(@NotNull Revision revision,
                                                                    @NotNull ObjectbasedBooleanList<WBooleanList> committedList, boolean populateFromCommittedList) {

        // A new snapshot starts from the nearest earlier revision's snapshot, or from the
        // committed list if none exists, so edits accumulate across revisions. For example, with
        // snapshots at revisions 3 and 5, a first edit at 7 copies 5 and a first edit at 4 copies
        // 3.
        Map.Entry<Revision, ObjectbasedBooleanList<WBooleanList>> lastChangesEntry = changesByRevision.floorEntry(revision);
        ObjectbasedBooleanList<WBooleanList> lastChanges = (lastChangesEntry != null) ? lastChangesEntry.getValue() : null;
        ObjectbasedBooleanList<WBooleanList> basicList = lastChanges != null ? lastChanges : committedList;
        // If this revision already has a snapshot, it is returned as is and basicList is ignored.
        // The copy is taken only once per revision.
        return changesByRevision.computeIfAbsent(revision, (k) -> cloneOrEmpty(basicList, populateFromCommittedList));
    }

    @NotNull
    private ObjectbasedBooleanList<WBooleanList> cloneOrEmpty(@NotNull ObjectbasedBooleanList<WBooleanList> committedList, boolean populateFromCommittedList) {
        if (populateFromCommittedList) {
            // Edits go to the copy, so neither the committed list nor an earlier revision's
            // snapshot is modified.
            return committedList._clone(true);
        }

        // the call to _clear() will take care of the contents
        return (ObjectbasedBooleanList<WBooleanList>) WBooleanList.of();
    }
}
