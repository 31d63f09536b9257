package com.calnolio.objectbase.txn._internal;

import com.calnolio.base.superjava.EnhancedBySuperJava;

import org.jetbrains.annotations.NotNull;

/**
 * Identifies the {@link AbstractTxn lock owner} of a pause of write transactions, and whether the
 * owner's own writes are paused.
 */
@EnhancedBySuperJava
public final class WriteTxnLock {

    private final boolean pauseOwnWrites;
    private final AbstractTxn<?> lockOwner;

    public boolean isPauseOwnWrites() {
        return pauseOwnWrites;
    }

    public AbstractTxn<?> getLockOwner() {
        return lockOwner;
    }

    /**
     * Instances only come from nonPausing() and pausing(). Both fields are final, so the pause
     * flag of a lock never changes.
     */
    static WriteTxnLock nonPausing(@NotNull AbstractTxn<?> lockOwner) {
        return new WriteTxnLock(lockOwner, false);
    }

    static WriteTxnLock pausing(@NotNull AbstractTxn<?> lockOwner) {
        return new WriteTxnLock(lockOwner, true);
    }

    /**
     * The owner is stored as given. The factories above decide whether its own writes are paused.
     */
    private WriteTxnLock(@NotNull AbstractTxn<?> lockOwner, boolean pauseOwnWrites) {
        this.pauseOwnWrites = pauseOwnWrites;
        this.lockOwner = lockOwner;
    }
}
