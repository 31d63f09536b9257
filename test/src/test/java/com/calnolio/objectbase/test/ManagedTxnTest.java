/*
 * Drives managed transactions started with startWriteTxn or startReadTxn by hand. A write is
 * started on one thread, detached to SUSPENDED, attached on a worker and committed there. Aborting
 * undoes a change, and commit, abort, detach and attach are refused in states where they are not
 * allowed. A read transaction keeps its snapshot while another thread commits. A transaction
 * detached with a timeout and never reattached ends as DONE with its change undone. Each test
 * works on the stored shelf from Fixtures.storedShelf.
 */
package com.calnolio.objectbase.test;

import com.calnolio.objectbase.Objectbase;
import com.calnolio.objectbase.ObjectbaseStates.TxnState;
import com.calnolio.objectbase.Objectbases;
import com.calnolio.objectbase.test.model.Book;
import com.calnolio.objectbase.test.model.Shelf;
import com.calnolio.objectbase.txn.ManagedTxn;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import static com.calnolio.objectbase.test.Fixtures.describe;
import static com.calnolio.objectbase.test.Fixtures.storedShelf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** Job 3: managed transactions that are committed, aborted and moved between threads. */
class ManagedTxnTest {

    @Test
    void aWriteStartedHereIsCommittedOnAnotherThread() throws Exception {
        try (Objectbase ob = Objectbases.createTransient()) {
            // storedShelf returns the stored instance, so changes made to it inside a managed
            // transaction act on the objectbase.
            final Shelf shelf = storedShelf(ob);
            final long revision = ob.getCurrentRevisionID();
            // The transaction is bound to this thread, so the label change on the next line
            // belongs to it.
            final ManagedTxn txn = ob.startWriteTxn("w");
            shelf.label("b");
            // Detaching moves the transaction to SUSPENDED, the only state in which
            // attachToCurrentThread is accepted.
            txn.detachFromCurrentThread();
            assertEquals(TxnState.SUSPENDED, txn.getTxnState());
            // The worker attaches, sees the uncommitted label "b" and commits. get waits at most
            // 30 seconds and rethrows any failure from the worker.
            CompletableFuture.runAsync(() -> {
                txn.attachToCurrentThread();
                assertEquals("b", shelf.label());
                try {
                    txn.commit();
                } catch (final Exception e) {
                    throw new IllegalStateException(e);
                }
            }).get(30, TimeUnit.SECONDS);
            assertEquals(TxnState.DONE, txn.getTxnState());
            // A single commit raises the revision by exactly one.
            assertEquals(revision + 1, ob.getCurrentRevisionID());
            assertEquals("b 0 []", describe(ob));
        }
    }

    @Test
    void anAbortedWriteLeavesNothingAndEndedTransactionsRefuseMore() throws Exception {
        try (Objectbase ob = Objectbases.createTransient()) {
            final Shelf shelf = storedShelf(ob);
            final long revision = ob.getCurrentRevisionID();
            final ManagedTxn txn = ob.startWriteTxn("w");
            shelf.label("b");
            // A transaction that is RUNNING cannot be attached.
            assertFails("Can only attachToCurrentThread() transactions in state SUSPENDED!", txn::attachToCurrentThread);
            // After the abort, the revision is unchanged and the label is back to "a". Every later
            // call is refused with its state message.
            txn.abort();
            assertEquals(revision, ob.getCurrentRevisionID());
            assertEquals("a 0 []", describe(ob));
            assertFails("Can only commit() transactions in state RUNNING!", txn::commit);
            assertFails("Can only abort() transactions in state RUNNING!", txn::abort);
            assertFails("Can only detachFromCurrentThread() transactions in state RUNNING!", txn::detachFromCurrentThread);
            assertFails("Can only attachToCurrentThread() transactions in state SUSPENDED!", txn::attachToCurrentThread);
        }
    }

    @Test
    void aReadKeepsItsSnapshotWhileAnotherThreadCommits() throws Exception {
        try (Objectbase ob = Objectbases.createTransient()) {
            final Shelf shelf = storedShelf(ob);
            // Opens a read transaction on this thread before the other thread writes.
            final ManagedTxn read = ob.startReadTxn("r");
            // The worker commits its write and sees the new state. The count field stays 0, since
            // only the label and a book change.
            assertEquals("b 0 [t]", CompletableFuture.supplyAsync(() -> {
                try {
                    ob.executeWrite("w", () -> {
                        shelf.label("b");
                        shelf.books().inject(new Book("t"));
                    });
                    return describe(ob);
                } catch (final Exception e) {
                    throw new IllegalStateException(e);
                }
            }).get(30, TimeUnit.SECONDS));
            // Still inside its read transaction, this thread sees the old label and no books until
            // it commits.
            assertEquals("a", shelf.label());
            assertEquals(0, shelf.books().size());
            read.commit();
            assertEquals("b 0 [t]", describe(ob));
        }
    }

    @Test
    void aDetachWithATimeoutAbortsATransactionThatIsNotReattached() throws Exception {
        try (Objectbase ob = Objectbases.createTransient()) {
            final Shelf shelf = storedShelf(ob);
            final ManagedTxn txn = ob.startWriteTxn("forgotten");
            shelf.label("b");
            // Detaches with a timeout of 200 and never reattaches.
            txn.detachFromCurrentThread(200);
            // the next write is scheduled only once the forgotten one has ended
            ob.executeWrite("next", () -> shelf.count(1));
            // The forgotten transaction ended without committing, so its label change is gone
            // while "next" set the count, which gives "a 1 []".
            assertEquals(TxnState.DONE, txn.getTxnState());
            assertFails("Can only attachToCurrentThread() transactions in state SUSPENDED!", txn::attachToCurrentThread);
            assertEquals("a 1 []", describe(ob));
        }
    }

    /**
     * Asserts that the call throws IllegalStateException with exactly this message.
     */
    private static void assertFails(String message, Executable call) {
        assertEquals(message, assertThrows(IllegalStateException.class, call).getMessage());
    }
}
