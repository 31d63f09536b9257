/*
 * Builder that gathers read and write accesses, each tied to an objectbase and a lock name, and
 * hands them to AbstractObjectbase.evaluateInParallel, which returns their results as a list.
 * addRead and addWrite append entries in call order. allowNesting sets a flag that is passed
 * through unchanged. evaluateInParallel needs at least one entry.
 */
package com.calnolio.objectbase;

import com.calnolio.base.collection.list.IList;
import com.calnolio.base.collection.list.WList;
import com.calnolio.base.sugar.Checks;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.objectbase._internal.AbstractObjectbase;
import com.calnolio.objectbase._internal.ParallelAccessEntry;
import com.calnolio.objectbase.txn.ObjectbaseAccess;

import org.jetbrains.annotations.NotNull;

/**
 * Collects read and write accesses on objectbases which are evaluated in parallel.
 *
 * <p>The given objectbases must be {@link AbstractObjectbase} instances, otherwise a {@code
 * ClassCastException} is thrown.
 */
@EnhancedBySuperJava
public final class ParallelAccess<E> {
  /**
   * Kept in call order and never cleared, so calling evaluateInParallel twice evaluates the same
   * entries again.
   */
  private final WList<Entry> entries = WList.of();
  private boolean nestingAllowed = false;

  public @NotNull ParallelAccess<E> allowNesting() {
    nestingAllowed = true;
    return this;
  }

  public @NotNull ParallelAccess<E> addWrite(
      final @NotNull Objectbase objectbase,
      final @NotNull String lockName,
      final @NotNull ObjectbaseAccess<E> access) {
    // The cast throws ClassCastException for objectbases that are not AbstractObjectbase, before
    // anything is added to the list.
    entries.inject(new Entry(true, (AbstractObjectbase) objectbase, lockName, access));
    return this;
  }

  public @NotNull ParallelAccess<E> addRead(
      final @NotNull Objectbase objectbase,
      final @NotNull String lockName,
      final @NotNull ObjectbaseAccess<E> access) {
    entries.inject(new Entry(false, (AbstractObjectbase) objectbase, lockName, access));
    return this;
  }

  public @NotNull IList<E> evaluateInParallel() throws ObjectbaseAccessException, ObjectbaseException, ObjectbaseTimeoutException, InterruptedException {
    // An empty builder fails here with an illegal-state check instead of reaching the evaluation.
    Checks.checkState(!entries.isEmpty(), "ParallelAccess.evaluateInParallel(): list is empty");
    return AbstractObjectbase.evaluateInParallel(entries, nestingAllowed);
  }

  /**
   * A non-static inner class so that it shares the builder's type parameter E for its access.
   */
  @EnhancedBySuperJava
  public final class Entry extends ParallelAccessEntry {

    public final ObjectbaseAccess<E> access;

    Entry(
        final boolean write,
        final @NotNull AbstractObjectbase objectbase,
        final @NotNull String lockName,
        final @NotNull ObjectbaseAccess<E> access) {
      super(write, objectbase, lockName);
      this.access = access;
    }
  }
}
