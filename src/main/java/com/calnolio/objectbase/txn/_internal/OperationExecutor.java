package com.calnolio.objectbase.txn._internal;

import com.calnolio.base.sugar.Checks;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.objectbase.ObjectbaseAccessException;
import com.calnolio.objectbase.ObjectbaseException;
import com.calnolio.objectbase.ObjectbaseStates.TxnState;
import com.calnolio.objectbase.ObjectbaseTimeoutException;
import com.calnolio.objectbase._internal.AbstractObjectbase;

import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs one {@link OperationExecutionContext} on an objectbase: it creates the transaction of the
 * operation's kind, has the objectbase admit (and for writes schedule) it, begins it, runs the
 * operation and commits, or aborts when the operation fails. It also keeps the operation currently
 * running on each thread.
 */
@EnhancedBySuperJava
public final class OperationExecutor<E> {

    private static final ThreadLocal<OperationExecutor<?>> CURRENT = new ThreadLocal<>();

    /** Transaction ids are unique within the JVM. */
    private static final AtomicInteger TRANSACTION_IDS = new AtomicInteger();

    @NotNull
    private final AbstractObjectbase objectbase;
    @NotNull
    private final OperationExecutionContext<E> context;

    private OperationExecutor(@NotNull final AbstractObjectbase objectbase, @NotNull final OperationExecutionContext<E> context) {
        this.objectbase = objectbase;
        this.context = context;
    }

    /**
     * @return the operation running on the calling thread, or null
     */
    @Nullable
    public static OperationExecutor<?> getNullableCurrent() {
        return CURRENT.get();
    }

    /**
     * Runs the operation in a transaction of its own and returns the result of an access. A
     * failure of the operation aborts the transaction and is thrown as
     * {@link ObjectbaseAccessException}.
     */
    public static <E> E execute(@NotNull final AbstractObjectbase objectbase, @NotNull final OperationExecutionContext<E> context)
            throws ObjectbaseAccessException, ObjectbaseException, ObjectbaseTimeoutException, InterruptedException {
        return new OperationExecutor<>(objectbase, context).run();
    }

    private E run() throws ObjectbaseAccessException, ObjectbaseException, ObjectbaseTimeoutException, InterruptedException {
        final OperationExecutor<?> previous = CURRENT.get();
        CURRENT.set(this);
        try {
            final AbstractTxn<E> txn = start(objectbase, context);
            try {
                context.execute();
            } catch (final Throwable t) {
                abortAfterFailure(txn, t);
                if (t instanceof Exception || t instanceof StackOverflowError) {
                    throw new ObjectbaseAccessException("'" + context.getName() + "' failed on " + objectbase, t);
                }
                throw (Error) t;
            }
            txn.commit();
            return context.getResult();
        } finally {
            CURRENT.set(previous);
        }
    }

    /**
     * Begins the transaction and leaves it attached to the calling thread; for a managed
     * transaction that is all.
     */
    @NotNull
    public static <E> AbstractTxn<E> start(@NotNull final AbstractObjectbase objectbase, @NotNull final OperationExecutionContext<E> context)
            throws ObjectbaseException, ObjectbaseTimeoutException, InterruptedException {
        // A thread holds one transaction at a time; parallel children run on threads of their own.
        Checks.checkState(context.getParentTransaction() != null || !AbstractTxn.containsTransaction(),
            "'%s' can't be started while a transaction is attached to this thread", context.getName());
        final AbstractTxn<E> txn = create(objectbase, context);
        objectbase.admitTransaction(txn, context);
        try {
            txn.begin();
        } catch (final RuntimeException | Error e) {
            try {
                if (txn.getTxnState() == TxnState.RUNNING) {
                    txn.abort();
                } else {
                    objectbase.removeTransaction(txn);
                }
            } catch (final ObjectbaseException | RuntimeException e2) {
                e.addSuppressed(e2);
            }
            throw e;
        }
        return txn;
    }

    @NotNull
    private static <E> AbstractTxn<E> create(@NotNull final AbstractObjectbase objectbase, @NotNull final OperationExecutionContext<E> context)
            throws ObjectbaseException {
        final int id = TRANSACTION_IDS.incrementAndGet();
        switch (context.getType()) {
            case WRITE:
                return new WriteTxnImpl<>(objectbase, context, id);
            case DIRECT_WRITE:
                return new DirectWriteTxn<>(objectbase, context, id);
            default:
                return new ReadTxnImpl<>(objectbase, context, id);
        }
    }

    private static void abortAfterFailure(@NotNull final AbstractTxn<?> txn, @NotNull final Throwable failure) {
        try {
            if (txn.getTxnState() == TxnState.RUNNING) {
                txn.abort();
            }
        } catch (final ObjectbaseException | RuntimeException e) {
            failure.addSuppressed(e);
        }
    }
}
