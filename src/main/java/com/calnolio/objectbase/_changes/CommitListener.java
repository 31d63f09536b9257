package com.calnolio.objectbase._changes;

import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.objectbase.ObjectbaseException;
import com.calnolio.objectbase.txn._internal.CommitEvent;

import org.jetbrains.annotations.NotNull;

/**
 * A listener that is notified about commits.
 */
@FunctionalInterface
@EnhancedBySuperJava
public interface CommitListener {

    /**
     * Gets called for a commit.
     *
     * @param commitEvent    the currently committed commit event.
     * @param doHousekeeping housekeeping flag for this commit.
     * @throws ObjectbaseException  if the listener fails.
     * @throws InterruptedException if the thread is interrupted while processing the commit event.
     */
    void handle(@NotNull CommitEvent commitEvent, boolean doHousekeeping) throws ObjectbaseException, InterruptedException;
}
