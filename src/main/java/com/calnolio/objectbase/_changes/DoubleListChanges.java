/*
 * Keeps, for each revision, a private working copy of a double list that holds that revision's
 * pending edits, alongside whatever the RevisionChangeLog parent tracks. Each mutator first
 * fetches or creates the copy for its revision, then applies the operation to that copy, never to
 * the base list. A new copy is seeded from the nearest earlier revision's copy, or from the base
 * list when no earlier copy exists, so edits build on what that revision can already see.
 * writeToDatabase later moves a revision's copy into the list itself and drops it, while
 * clear(revision) drops it without applying it.
 */
package com.calnolio.objectbase._changes;

import com.calnolio.base.collection.list.WDoubleList;
import com.calnolio.base.scotty.underthehood.objectbase.ObjectbasedDoubleList;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.objectbase._internal.Revision;

import java.util.Collections;
import java.util.NavigableMap;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@EnhancedBySuperJava
@SuppressWarnings("unused")
public final class DoubleListChanges extends RevisionChangeLog<ObjectbasedDoubleList<WDoubleList>> {

  /** Revision-specific changes to the double list. */
  private final NavigableMap<Revision, ObjectbasedDoubleList<WDoubleList>> revisionChanges =
      Collections.synchronizedNavigableMap(new TreeMap<>());

  /**
   * The parent writes its part first; then this revision's copy is removed from the map and the
   * given list is reset to it. If the revision made no list edits here, the list is left
   * unchanged.
   */
  @Override
  public void writeToDatabase(@NotNull ObjectbasedDoubleList<WDoubleList> object, @NotNull Revision revision) {
    super.writeToDatabase(object, revision);
    var changes = revisionChanges.remove(revision);
    if (changes != null) {
      object._reset(changes);
    }
  }

  /**
   * Empty only when no revision holds a copy here and the parent reports empty as well.
   */
  @Override
  public boolean isEmpty() {
    return revisionChanges.isEmpty() && super.isEmpty();
  }

  @Override
  public void clear(@NotNull Revision revision) {
    // Both the parent's record and this revision's copy are discarded, so nothing of the revision
    // reaches the list later.
    super.clear(revision);
    revisionChanges.remove(revision);
  }

  public void inject(@NotNull Revision revision, double value, @NotNull ObjectbasedDoubleList<WDoubleList> base) {
    getOrCreateChanges(revision, base, true)._inject(value);
  }

  public void inject(@NotNull Revision revision, double @NotNull [] value, int offset, int length, @NotNull ObjectbasedDoubleList<WDoubleList> base) {
    getOrCreateChanges(revision, base, true)._inject(value, offset, length);
  }

  public void replaceAt(@NotNull Revision revision, int index, double value, @NotNull ObjectbasedDoubleList<WDoubleList> base) {
    getOrCreateChanges(revision, base, true)._replaceAt(index, value);
  }

  public void replaceAt(@NotNull Revision revision, int index, double @NotNull [] value, int offset, int length, @NotNull ObjectbasedDoubleList<WDoubleList> base) {
    getOrCreateChanges(revision, base, true)._replaceAt(index, value, offset, length);
  }

  public void trim(@NotNull Revision revision, @NotNull ObjectbasedDoubleList<WDoubleList> base) {
    getOrCreateChanges(revision, base, true)._trim();
  }

  /**
   * Passes populate false: a list about to be cleared needs none of the earlier contents, so a new
   * empty list is created rather than a copy. If a copy already exists for this revision, that
   * copy is cleared instead.
   */
  public void clear(@NotNull Revision revision, @NotNull ObjectbasedDoubleList<WDoubleList> base) {
    getOrCreateChanges(revision, base, false)._clear();
  }

  public void sort(@NotNull Revision revision, @NotNull ObjectbasedDoubleList<WDoubleList> base) {
    getOrCreateChanges(revision, base, true)._sort();
  }

  @Nullable ObjectbasedDoubleList<WDoubleList> getExactChanges(@NotNull Revision revision) {
    return revisionChanges.get(revision);
  }

  /**
   * Returns the copy of the highest revision at or below the given one. Example: with copies at
   * revisions 3 and 5, asking for 4 returns the revision-3 copy, and asking for 2 returns null.
   */
  @Nullable ObjectbasedDoubleList<WDoubleList> getFloorChanges(@NotNull Revision revision) {
    var entry = revisionChanges.floorEntry(revision);
    return entry != null ? entry.getValue() : null;
  }

  /** Retrieves the revision-specific changes to the list. If none exist, creates them from the closest
   * earlier changes or the base list (or empty when not populating) to capture changes to the list. */
  private @NotNull ObjectbasedDoubleList<WDoubleList> getOrCreateChanges(@NotNull Revision revision, @NotNull ObjectbasedDoubleList<WDoubleList> base, boolean populate) {
    // first retrieve record with highest revision lower than or equal to the given one
    // this is useful to capture existing changes
    var previousEntry = revisionChanges.floorEntry(revision);
    var previousChanges = previousEntry != null ? previousEntry.getValue() : null;
    // An existing copy for this exact revision is returned untouched (floorEntry also finds that
    // same entry), so repeated edits within one revision accumulate on a single list.
    return revisionChanges.computeIfAbsent(revision, k -> cloneOrEmpty(previousChanges != null ? previousChanges : base, populate));
  }

  private @NotNull ObjectbasedDoubleList<WDoubleList> cloneOrEmpty(@NotNull ObjectbasedDoubleList<WDoubleList> source, boolean clone) {
    return clone ? source._clone(true) : (ObjectbasedDoubleList<WDoubleList>) WDoubleList.of();
  }
}
