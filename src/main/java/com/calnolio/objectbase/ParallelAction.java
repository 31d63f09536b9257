/*
 * Counterpart of ParallelAccess for actions that return no results. addRead and addWrite record
 * entries holding an objectbase, a lock name and an action; writes may also carry a LockOwner.
 * executeInParallel passes the collected list and the nesting flag to
 * AbstractObjectbase.executeInParallel.
 */
package com.calnolio.objectbase;

import com.calnolio.base.collection.list.WList;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.objectbase._internal.AbstractObjectbase;
import com.calnolio.objectbase._internal.ParallelAccessEntry;
import com.calnolio.objectbase.locking.LockOwner;
import com.calnolio.objectbase.txn.ObjectbaseAction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Collects read and write actions on objectbases which are executed in parallel (see also {@link
 * ParallelAccess}).
 *
 * <p>The given objectbases must be {@link AbstractObjectbase} instances, otherwise a {@code
 * ClassCastException} is thrown.
 */
@EnhancedBySuperJava
public final class ParallelAction {
  /**
   * Kept in call order and shared with the execution call; nothing removes entries once added.
   */
  private final WList<Entry> entries = WList.of();
  private boolean nestingAllowed = false;

  public @NotNull ParallelAction allowNesting() {
    this.nestingAllowed = true;
    return this;
  }

  public @NotNull ParallelAction addWrite(
      final @NotNull Objectbase objectbase,
      final @NotNull String lockName,
      final @NotNull ObjectbaseAction action) {
    // Writes added through this overload carry a null lock owner; use the four-argument overload
    // to supply one.
    entries.inject(new Entry(true, (AbstractObjectbase) objectbase, lockName, null, action));
    return this;
  }

  public @NotNull ParallelAction addWrite(
      final @NotNull Objectbase objectbase,
      final @NotNull String lockName,
      final @Nullable LockOwner lockOwner,
      final @NotNull ObjectbaseAction action) {
    entries.inject(new Entry(true, (AbstractObjectbase) objectbase, lockName, lockOwner, action));
    return this;
  }

  public @NotNull ParallelAction addRead(
      final @NotNull Objectbase objectbase,
      final @NotNull String lockName,
      final @NotNull ObjectbaseAction action) {
    // Reads always get a null lock owner; only write entries can carry one.
    entries.inject(new Entry(false, (AbstractObjectbase) objectbase, lockName, null, action));
    return this;
  }

  public void executeInParallel()
      throws ObjectbaseAccessException, ObjectbaseException, ObjectbaseTimeoutException,
          InterruptedException {
    // Entries are not cleared afterwards, so a repeated call runs the same actions again.
    AbstractObjectbase.executeInParallel(entries, nestingAllowed);
  }

  /**
   * Static, unlike ParallelAccess.Entry, because it needs no type parameter from the enclosing
   * builder.
   */
  @EnhancedBySuperJava
  public static final class Entry extends ParallelAccessEntry {

    /**
     * Null for reads and for writes added without an owner.
     */
    public final LockOwner lockOwner;
    public final ObjectbaseAction action;

    Entry(
        final boolean write,
        final @NotNull AbstractObjectbase objectbase,
        final @NotNull String lockName,
        final @Nullable LockOwner lockOwner,
        final @NotNull ObjectbaseAction action) {
      super(write, objectbase, lockName);
      this.lockOwner = lockOwner;
      this.action = action;
    }
  }
}
