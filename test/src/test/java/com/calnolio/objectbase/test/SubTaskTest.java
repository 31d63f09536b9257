/*
 * Tests Objectbase.wrap. A task wrapped inside a transaction runs as a sub-task of that
 * transaction on another thread and sees its uncommitted changes. A sub-task cannot commit, abort
 * or detach the transaction. Wrapping outside a transaction fails at once. A wrapped task is
 * refused when it runs after its transaction has been detached, finished or canceled. All tasks
 * run on one single-thread executor, through runElsewhere for results and failureElsewhere for
 * failures.
 */
package com.calnolio.objectbase.test;

import com.calnolio.base.scotty.underthehood.objectbase.Txn;
import com.calnolio.objectbase.Objectbase;
import com.calnolio.objectbase.Objectbases;
import com.calnolio.objectbase.test.model.Shelf;
import com.calnolio.objectbase.txn.ManagedTxn;
import com.calnolio.objectbase.txn.TxnCanceledException;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static com.calnolio.objectbase.test.Fixtures.storedShelf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 5: work of the current transaction run on other threads. */
class SubTaskTest {

    /**
     * With a single thread, every task runs on the same pool thread. The currentOrNull check
     * relies on this thread being the one that ran the sub-tasks.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @AfterEach
    void stopExecutor() {
        executor.shutdownNow();
    }

    private <T> T runElsewhere(Callable<T> task) throws Exception {
        // Waits up to 30 s. A failure of the task comes back as an ExecutionException.
        return executor.submit(task).get(30, TimeUnit.SECONDS);
    }

    /** The cause of the failure of a task run on the executor. */
    private Throwable failureElsewhere(Callable<?> task) {
        final Future<?> future = executor.submit(task);
        // The unwrapped cause is returned so that tests can check its type and message.
        return assertThrows(ExecutionException.class, () -> future.get(30, TimeUnit.SECONDS)).getCause();
    }

    @Test
    void aSubTaskSeesTheChangesOfTheCallersTransaction() throws Exception {
        try (Objectbase ob = Objectbases.createTransient()) {
            final Shelf shelf = storedShelf(ob);
            ob.executeWrite("w", () -> {
                shelf.label("b");
                // wrap binds the callable to the current write transaction, so the pool thread
                // reads "b" before it is committed.
                assertEquals("b", runElsewhere(Objectbase.wrap(() -> shelf.label())));
                // The Runnable is wrapped on the caller's thread, inside the transaction, and then
                // run from a plain callable on the pool thread.
                final Runnable check = Objectbase.wrap(() -> assertSame(ob, Objectbase.current()));
                runElsewhere(() -> {
                    check.run();
                    return null;
                });
            });
            // the pool thread is free again once the sub-task has ended
            assertNull(runElsewhere(Txn::currentOrNull));
            assertEquals("b", ob.executeRead("r", () -> shelf.label()));
        }
    }

    @Test
    void aSubTaskCanNeitherEndNorMoveTheTransaction() throws Exception {
        try (Objectbase ob = Objectbases.createTransient()) {
            ob.executeWrite("w", () -> {
                final ManagedTxn txn = ManagedTxn.current();
                assertEquals("Can only commit() transactions from primary thread, not from sub-tasks",
                    failureElsewhere(Objectbase.wrap(() -> {
                        txn.commit();
                        return null;
                    })).getMessage());
                // the refusal holds on the owning thread too
                assertEquals("Can only abort() transactions from primary thread, not from sub-tasks",
                    assertThrows(IllegalStateException.class, () -> Objectbase.wrap(() -> {
                        txn.abort();
                        return null;
                    }).call()).getMessage());
                // A wrapped Runnable reports failure differently from a callable. Its exception
                // carries "caught exception from run()" with the IllegalStateException as its
                // cause.
                final Runnable detachTask = Objectbase.wrap(() -> txn.detachFromCurrentThread());
                final Throwable detach = failureElsewhere(() -> {
                    detachTask.run();
                    return null;
                });
                assertEquals("caught exception from run()", detach.getMessage());
                assertInstanceOf(IllegalStateException.class, detach.getCause());
            });
            // Without a transaction, wrap itself fails; there is nothing to bind the task to.
            assertEquals("no transaction", assertThrows(IllegalStateException.class, () -> Objectbase.wrap(() -> 1)).getMessage());
        }
    }

    @Test
    void aSubTaskOfASuspendedFinishedOrCanceledTransactionIsRefused() throws Exception {
        try (Objectbase ob = Objectbases.createTransient()) {
            final ManagedTxn txn = ob.startWriteTxn("w");
            // The task is wrapped while the transaction is attached. Its state is checked each
            // time the task runs, not when it is wrapped.
            final Callable<Integer> task = Objectbase.wrap(() -> 1);
            txn.detachFromCurrentThread();
            assertTrue(failureElsewhere(task).getMessage().startsWith("Can't attach sub-task while primary task is suspended"));
            txn.attachToCurrentThread();
            txn.commit();
            assertTrue(failureElsewhere(task).getMessage().startsWith("Can't attach finished transaction"));

            // After the cancel, the read ends by throwing TxnCanceledException.
            assertThrows(TxnCanceledException.class, () -> ob.executeRead("canceled", () -> {
                final Callable<Integer> canceled = Objectbase.wrap(() -> 1);
                assertTrue(ob.management().cancelTransaction(ManagedTxn.current().identifier(), "stop"));
                // the cancel interrupts the threads of the transaction; clear it to wait below
                assertTrue(Thread.interrupted());
                // A task wrapped before the cancel is refused when it runs afterwards.
                assertInstanceOf(TxnCanceledException.class, failureElsewhere(canceled));
            }));
        }
    }
}
