/*
 * Describes one operation for a transaction to run: either an ObjectbaseAccess that yields a value
 * of type E or an ObjectbaseAction that yields none, together with the settings that decide how
 * the transaction runs it. The static factories are the only way to build one, and each fixes the
 * operation type, priority and boolean flags for one kind of use, so callers pick a kind instead
 * of combining flags. The transaction code reads the settings through the getters, may attach a
 * parent transaction, then calls execute, after which getResult holds the access's value. The
 * result and the parent transaction are the only fields that change after construction.
 */
package com.calnolio.objectbase.txn._internal;

import static com.calnolio.objectbase.txn.OperationType.DIRECT_WRITE;
import static com.calnolio.objectbase.txn.OperationType.READ;
import static com.calnolio.objectbase.txn.OperationType.UNBLOCKED_READ;
import static com.calnolio.objectbase.txn.OperationType.WRITE;
import static com.calnolio.objectbase.txn.WriteTxn.ExecutionPriority.HIGH;
import static com.calnolio.objectbase.txn.WriteTxn.ExecutionPriority.NORMAL;

import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.objectbase._changes.Cloner;
import com.calnolio.objectbase.locking.LockOwner;
import com.calnolio.objectbase.txn.ObjectbaseAccess;
import com.calnolio.objectbase.txn.ObjectbaseAction;
import com.calnolio.objectbase.txn.ObjectbaseOperation;
import com.calnolio.objectbase.txn.OperationType;
import com.calnolio.objectbase.txn.WriteTxn.ExecutionPriority;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@EnhancedBySuperJava
public final class OperationExecutionContext<E> {

    /**
     * Both isWrite and isDirectWriteOrUnblockedRead are worked out from this value alone.
     */
    private final OperationType type;
    private final String name;

    @Nullable
    private final ObjectbaseAccess<E> access;

    @Nullable
    private final ObjectbaseAction action;

    @Nullable
    private final LockOwner lockOwner;

    /**
     * Stays null for most factories; the two managed factories set NORMAL, and the direct-write
     * and write-without-commit-events factories set HIGH.
     */
    private final ExecutionPriority priority;
    /**
     * Only the parallel factories take this from the caller; every other factory passes false.
     */
    private final boolean nestingAllowed;
    /**
     * Fixed true for the direct-write and write-without-commit-events factories, taken from the
     * caller in createForReadAction and createForWriteAction, and false elsewhere.
     */
    private final boolean channelTransaction;
    /**
     * False for unblocked reads, direct writes and writes without commit events; true for every
     * other factory.
     */
    private final boolean commitEvents;
    /**
     * Only createForDirectWriteForChannelAction can set this to true.
     */
    private final boolean silentTransaction;
    /**
     * False only for the direct-write and write-without-commit-events factories; unblocked reads
     * still require the data lock.
     */
    private final boolean dataLockRequired;
    /**
     * Only createForWriteWithoutCommitEventsAction can make this true, passing on its caller's
     * argument.
     */
    private final boolean applyEvents;

    /**
     * Stays null until execute runs an access, and stays null for actions.
     */
    private E result;

    /**
     * Not set by any factory; stays null unless setParentTransaction is called.
     */
    @Nullable
    private AbstractTxn<?> parentTransaction;

    /**
     * After priority the booleans go nestingAllowed, channelTransaction, commitEvents,
     * silentTransaction, dataLockRequired, applyEvents; the factories pass them by position, so
     * swapping two of them still compiles and quietly changes behaviour.
     */
    private OperationExecutionContext(@NotNull final OperationType type,
                                      @NotNull final String name,
                                      @Nullable final ObjectbaseAccess<E> access,
                                      @Nullable final ObjectbaseAction action,
                                      @Nullable final LockOwner lockOwner,
                                      @Nullable final ExecutionPriority priority,
                                      final boolean nestingAllowed,
                                      final boolean channelTransaction,
                                      final boolean commitEvents,
                                      final boolean silentTransaction,
                                      final boolean dataLockRequired,
                                      final boolean applyEvents) {
        this.type = type;
        this.name = name;
        this.access = access;
        this.action = action;
        this.lockOwner = lockOwner;
        this.priority = priority;
        this.nestingAllowed = nestingAllowed;
        this.channelTransaction = channelTransaction;
        this.commitEvents = commitEvents;
        this.silentTransaction = silentTransaction;
        this.dataLockRequired = dataLockRequired;
        this.applyEvents = applyEvents;
    }

    /**
     * A READ of an access using the default flags: no nesting, no channel, commit events on, data
     * lock required.
     */
    @NotNull
    public static <E> OperationExecutionContext<E> createForReadAccess(@NotNull final String name,
                                                                       @NotNull final ObjectbaseAccess<E> access) {
        return new OperationExecutionContext<>(READ, name, access,
                                               null, null, null, false,
                                               false, true,
                                               false, true, false);
    }

    /**
     * The same as createForReadAccess except that the caller decides whether nesting is allowed.
     */
    @NotNull
    public static <E> OperationExecutionContext<E> createForParallelReadAccess(@NotNull final String name,
                                                                               @NotNull final ObjectbaseAccess<E> access,
                                                                               final boolean nestingAllowed) {
        return new OperationExecutionContext<>(READ, name, access,
                                               null, null, null, nestingAllowed,
                                               false, true,
                                               false, true, false);
    }

    /**
     * READ with neither access nor action and an explicit NORMAL priority, typed Void because no
     * value is produced.
     */
    @NotNull
    public static OperationExecutionContext<Void> createForManagedReadAccess(@NotNull final String name) {
        return new OperationExecutionContext<>(READ, name, null,
                                               null, null, NORMAL, false,
                                               false, true,
                                               false, true, false);
    }

    /**
     * A READ action where the caller decides whether it runs as a channel transaction.
     */
    @NotNull
    public static OperationExecutionContext<Void> createForReadAction(@NotNull final String name,
                                                                      final boolean channelTransaction,
                                                                      @NotNull final ObjectbaseAction action) {
        return new OperationExecutionContext<>(READ, name, null,
                                               action, null, null, false,
                                               channelTransaction, true,
                                               false, true, false);
    }

    @NotNull
    public static OperationExecutionContext<Void> createForParallelReadAction(@NotNull final String name,
                                                                              @NotNull final ObjectbaseAction action,
                                                                              final boolean nestingAllowed) {
        return new OperationExecutionContext<>(READ, name, null,
                                               action, null, null, nestingAllowed,
                                               false, true,
                                               false, true, false);
    }

    /**
     * UNBLOCKED_READ action: it has no commit events but, unlike the direct-write kinds, still
     * requires the data lock.
     */
    @NotNull
    public static OperationExecutionContext<Void> createForUnblockedReadAction(@NotNull final String name,
                                                                               @NotNull final ObjectbaseAction action) {
        return new OperationExecutionContext<>(UNBLOCKED_READ, name, null,
                                               action, null, null, false,
                                               false, false,
                                               false, true, false);
    }

    @NotNull
    public static <E> OperationExecutionContext<E> createForWriteAccess(@NotNull final String name,
                                                                        @NotNull final ObjectbaseAccess<E> access) {
        return new OperationExecutionContext<>(WRITE, name, access,
                                               null, null, null, false,
                                               false, true,
                                               false, true, false);
    }

    /**
     * WRITE with neither access nor action and an explicit NORMAL priority, the write counterpart
     * of createForManagedReadAccess.
     */
    @NotNull
    public static OperationExecutionContext<Void> createForManagedWriteAccess(@NotNull final String name) {
        return new OperationExecutionContext<>(WRITE, name, null,
                                               null, null, NORMAL, false,
                                               false, true,
                                               false, true, false);
    }

    @NotNull
    public static <E> OperationExecutionContext<E> createForParallelWriteAccess(@NotNull final String name,
                                                                                @NotNull final ObjectbaseAccess<E> access,
                                                                                final boolean nestingAllowed) {
        return new OperationExecutionContext<>(WRITE, name, access,
                                               null, null, null, nestingAllowed,
                                               false, true,
                                               false, true, false);
    }

    /**
     * Write actions are the only kinds that carry a lock owner; it may be null.
     */
    @NotNull
    public static OperationExecutionContext<Void> createForWriteAction(@NotNull final String name,
                                                                       @Nullable final LockOwner lockOwner,
                                                                       @NotNull final ObjectbaseAction action,
                                                                       final boolean channelTransaction) {
        return new OperationExecutionContext<>(WRITE, name, null,
                                               action, lockOwner, null, false,
                                               channelTransaction, true,
                                               false, true, false);
    }

    @NotNull
    public static OperationExecutionContext<Void> createForParallelWriteAction(@NotNull final String name,
                                                                               @Nullable final LockOwner lockOwner,
                                                                               @NotNull final ObjectbaseAction action,
                                                                               final boolean nestingAllowed) {
        return new OperationExecutionContext<>(WRITE, name, null,
                                               action, lockOwner, null, nestingAllowed,
                                               false, true,
                                               false, true, false);
    }

    /**
     * DIRECT_WRITE at HIGH priority, always a channel transaction, with no commit events and no
     * data lock; only this kind lets the caller mark the transaction as silent.
     */
    @NotNull
    public static OperationExecutionContext<Void> createForDirectWriteForChannelAction(@NotNull final String name,
                                                                                       @NotNull final ObjectbaseAction action,
                                                                                       final boolean silentTransaction) {
        return new OperationExecutionContext<>(DIRECT_WRITE, name, null,
                                               action, null, HIGH, false,
                                               true, false,
                                               silentTransaction, false, false);
    }

    /**
     * Typed WRITE rather than DIRECT_WRITE, but otherwise it matches the direct-write kind (HIGH,
     * channel, no commit events, no data lock); applyEvents is the caller's choice and silent is
     * always false.
     */
    @NotNull
    public static OperationExecutionContext<Void> createForWriteWithoutCommitEventsAction(@NotNull final String name,
                                                                                         @NotNull final ObjectbaseAction action,
                                                                                         final boolean applyEvents) {
        return new OperationExecutionContext<>(WRITE, name, null,
                                               action, null, HIGH, false,
                                               true, false,
                                               false, false, applyEvents);
    }

    @NotNull
    public OperationType getType() {
        return type;
    }

    @NotNull
    public String getName() {
        return name;
    }

    public void setParentTransaction(@Nullable final AbstractTxn<?> parentTransaction) {
        this.parentTransaction = parentTransaction;
    }

    /**
     * True for WRITE and DIRECT_WRITE; READ and UNBLOCKED_READ give false.
     */
    public boolean isWrite() {
        return type == DIRECT_WRITE || type == WRITE;
    }

    @Nullable
    public LockOwner getLockOwner() {
        return lockOwner;
    }

    /**
     * The access path stores the access's value in result; the action path leaves result
     * untouched, so getResult stays null.
     */
    public void execute() throws Exception {
        if (access != null) {
            result = access.execute();
            // A null result is kept as null; a non-null one is replaced by what Cloner.clone
            // returns, unless the access implements DoNotCloneResult, in which case the returned
            // object itself is kept.
            if (result != null && !(access instanceof ObjectbaseAccess.DoNotCloneResult)) {
                // Unchecked cast, since Cloner.clone is not typed to E.
                result = (E) Cloner.clone(result);
            }
        } else {
            // The assert is checked only when the JVM runs with assertions enabled; without them a
            // null action ends in a NullPointerException on the next line.
            assert action != null;
            action.execute();
        }
    }

    @Nullable
    public E getResult() {
        return result;
    }

    public boolean isChannelTransaction() {
        return channelTransaction;
    }

    public boolean isSilentTransaction() {
        return silentTransaction;
    }

    @Nullable
    public AbstractTxn<?> getParentTransaction() {
        return parentTransaction;
    }

    public boolean isNestingAllowed() {
        return nestingAllowed;
    }

    boolean isDirectWriteOrUnblockedRead() {
        return type == DIRECT_WRITE
               || type == UNBLOCKED_READ;
    }

    boolean hasCommitEvents() {
        return commitEvents;
    }

    boolean isDataLockRequired() {
        return dataLockRequired;
    }

    public boolean isApplyEvents() {
        return applyEvents;
    }

    @Nullable
    ExecutionPriority getExecutionPriority() {
        return priority;
    }

    @NotNull
    ObjectbaseOperation getOperation() {
        // With assertions enabled this fails unless exactly one of access and action is set; the
        // result is the access when present, otherwise the action.
        assert (access == null) != (action == null);
        return access != null ? access : action;
    }
}
