/*
 * Contract for the pending changes of one object: apply the changes made under a revision to it,
 * discard a revision's changes, or check whether anything is pending.
 */
package com.calnolio.objectbase._changes;

import com.calnolio.base.scotty.underthehood.objectbase.Objectbased;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.objectbase._internal.Revision;

import org.jetbrains.annotations.NotNull;

/* default */ @EnhancedBySuperJava
interface PendingChanges<E extends Objectbased> {

    /**
     * Applies the changes recorded under target to e.
     */
    void writeToDatabase(@NotNull E e, @NotNull Revision target);

    boolean isEmpty();

    void clear(@NotNull Revision source);
}
