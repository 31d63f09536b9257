/*
 * Lets write transactions start one at a time in priority order. Each calling thread adds a
 * PendingEntry and waits on the objectbase monitor until it is at the head of the queue, no GC is
 * ongoing, no write transaction is running and writes are not paused for it. awakeNext wakes every
 * waiter so that each one checks its conditions again. NORMAL entries give up with a timeout after
 * one minute, while HIGH entries wait with no deadline. The entry is removed in every case.
 */
package com.calnolio.objectbase.txn._internal;

import static com.calnolio.objectbase.ObjectbaseStates.RunningState.NOTHING;
import static com.calnolio.objectbase.ObjectbaseStates.RunningState.READ_ONLY;
import static com.calnolio.objectbase.txn.WriteTxn.ExecutionPriority.HIGH;
import static com.calnolio.objectbase.txn.WriteTxn.ExecutionPriority.NORMAL;

import com.calnolio.base.collection.list.IList;
import com.calnolio.base.collection.list.RList;
import com.calnolio.base.collection.list.WList;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.base.superjava.NoSuperJava;
import com.calnolio.objectbase.ObjectbaseStates.RunningState;
import com.calnolio.objectbase.ObjectbaseTimeoutException;
import com.calnolio.objectbase._internal.AbstractObjectbase;
import com.calnolio.objectbase.txn.WriteTxn;
import com.calnolio.objectbase.txn.WriteTxn.ExecutionPriority;

import java.util.concurrent.PriorityBlockingQueue;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@EnhancedBySuperJava
public final class WriteTxnExecutionPlanner {

    private static final long SECONDS_PER_MINUTE = 60L;
    /**
     * 60,000 ms, the length of one wait slice and also the limit for NORMAL transactions.
     */
    private static final long WAIT_MILLIS = 1000L * SECONDS_PER_MINUTE;
    /**
     * The same minute in nanoseconds, 60,000,000,000, to compare with System.nanoTime differences;
     * it fits comfortably in a long.
     */
    private static final long TIMEOUT_NANOS = WAIT_MILLIS * 1000L * 1000L;

    private final AbstractObjectbase objectbase;
    /**
     * Ordered by PendingEntry.compareTo, so peek returns the entry that may start next; all use
     * here happens under the objectbase monitor.
     */
    private final PriorityBlockingQueue<PendingEntry> pendingQueue = new PriorityBlockingQueue<>();

    public WriteTxnExecutionPlanner(@NotNull final AbstractObjectbase objectbase) {
        this.objectbase = objectbase;
    }

    /**
     * Returns normally once the transaction may start, with its entry already removed; otherwise
     * it throws on timeout, on interruption, or from checkCanceled.
     */
    public void scheduleWriteTxnAndBlock(@NotNull final WriteTxn writeTxn)
            throws ObjectbaseTimeoutException, InterruptedException {
        final Thread thread = Thread.currentThread();
        synchronized (objectbase) {
            final PendingEntry entry = new PendingEntry(thread, writeTxn.getPriority(), writeTxn);
            pendingQueue.add(entry);

            try {
                final long startAt = System.nanoTime();
                while (true) {
                    // isHeadOfQueue can rely on a non-empty queue, because this thread's entry was
                    // added above and is removed only in the finally block.
                    if (isHeadOfQueue(thread) &&
                        !objectbase.isGcOngoing() &&
                        !isWriteTxnRunning() &&
                        !objectbase.areWriteTransactionsPaused(
                                (WriteTxnImpl) writeTxn)) {
                        // START THE TXN
                        break;
                    }

                    // Checked on every wake-up, before the thread waits again.
                    writeTxn.checkCanceled();

                    // HIGH waits in one-minute slices with no deadline, rechecking after each
                    // notifyAll, timeout or spurious wake-up.
                    if (writeTxn.getPriority() == HIGH) {
                        objectbase.wait(WAIT_MILLIS);
                    } else {
                        // Time left of the one minute, in whole milliseconds; for example, after
                        // 59.5 s it is 500. Division truncates, so less than 1 ms left gives 0,
                        // and the check below throws instead of calling wait(0), which would wait
                        // with no limit.
                        final long remainingWaitMillis = (TIMEOUT_NANOS - (System.nanoTime() - startAt)) / 1_000_000;
                        if (remainingWaitMillis < 1) {
                            final String message = "Objectbase: " + objectbase.uuid() + ", "
                                                   + "Txn:  " + writeTxn.getName() + ", "
                                                   + "Txn ID: " + writeTxn.identifier();
                            throw new ObjectbaseTimeoutException(message);
                        }
                        objectbase.wait(remainingWaitMillis);
                    }
                }
            } finally {
                // Removing the entry even on timeout, cancellation or interruption keeps an
                // abandoned entry from sitting at the head and stalling every later transaction;
                // remove matches entries through PendingEntry.equals.
                pendingQueue.remove(entry);
            }
        }
    }

    /**
     * notifyAll wakes every waiter, not just the head; each one rechecks its conditions, and only
     * the head can go on.
     */
    public void awakeNext() {
        synchronized (objectbase) {
            if (pendingQueue.isEmpty()) {
                return;
            }

            objectbase.notifyAll();
        }
    }

    /**
     * Returns a snapshot; the order follows the queue's iterator, which for PriorityBlockingQueue
     * is not guaranteed to be priority order. Each WriteTxn is cast to AbstractTxn.
     */
    @NotNull
    public RList<AbstractTxn<?>> getPendingTransactions() {
        synchronized (objectbase) {
            if (pendingQueue.isEmpty()) {
                return IList.of();
            }

            final WList<AbstractTxn<?>> transactions = WList.of();
            pendingQueue.forEach(p -> transactions.inject((AbstractTxn<?>) p.txn));
            return transactions;
        }
    }

    /**
     * Any running state other than NOTHING or READ_ONLY counts as a write in progress.
     */
    private boolean isWriteTxnRunning() {
        final RunningState runningState = objectbase.getRunningState();
        return runningState != NOTHING && runningState != READ_ONLY;
    }

    /**
     * Compares by thread identity, so the entry is found by the calling thread rather than by the
     * transaction.
     */
    private boolean isHeadOfQueue(@NotNull final Thread thread) {
        final PendingEntry head = pendingQueue.peek();
        assert head != null;
        return head.thread == thread;
    }

    @EnhancedBySuperJava
    private static final class PendingEntry implements Comparable<PendingEntry> {

        private final Thread thread;
        private final WriteTxn txn;

        @NotNull
        private final ExecutionPriority priority;

        private final long enqueuedAt;

        /**
         * A null priority is stored as NORMAL, so compareTo never sees null; enqueuedAt records
         * when the entry was created, for ordering among equal priorities.
         */
        private PendingEntry(@NotNull final Thread thread,
                             @Nullable ExecutionPriority priority,
                             @NotNull final WriteTxn txn) {
            this.thread = thread;
            this.txn = txn;
            if (priority == null) {
                priority = NORMAL;
            }
            this.priority = priority;

            enqueuedAt = System.nanoTime();
        }

        /**
         * Orders first by the priority enum's declaration order, then by earlier enqueuedAt, so
         * entries of equal priority are served first come, first served.
         */
        @Override
        public int compareTo(@NotNull final PendingEntry other) {
            final int result = priority.compareTo(other.priority);
            if (result != 0) {
                return result;
            }

            return Long.compare(enqueuedAt, other.enqueuedAt);
        }

        @NoSuperJava
        @Override
        public final boolean equals(final Object o) {
            if (this == o) { return true; }
            if (!(o instanceof PendingEntry)) { return false; }

            final PendingEntry that = (PendingEntry) o;

            if (enqueuedAt != that.enqueuedAt) { return false; }
            return priority == that.priority;
        }

        @NoSuperJava
        @Override
        public final int hashCode() {
            // Uses the same two fields as equals, folding the long enqueuedAt into an int by
            // XOR-ing its upper and lower halves.
            int result = priority.hashCode();
            result = 31 * result + (int) (enqueuedAt ^ (enqueuedAt >>> 32));
            return result;
        }
    }
}
