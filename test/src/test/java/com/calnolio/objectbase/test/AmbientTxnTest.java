/*
 * Tests that code running inside an objectbase transaction finds that objectbase and transaction
 * through static lookups bound to the current thread, and that nothing is found outside one. Three
 * situations are covered. The first is transactions run by executeWrite and executeRead. The
 * second is a write transaction started by hand, then detached, reattached and committed. The
 * third is a thread with no transaction at all.
 */
package com.calnolio.objectbase.test;

import com.calnolio.objectbase.Objectbase;
import com.calnolio.objectbase.Objectbases;
import com.calnolio.objectbase.txn.ManagedTxn;
import com.calnolio.objectbase.txn.ObjectbaseOperation;
import com.calnolio.objectbase.txn.WriteTxn;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 4: the objectbase and transaction bound to the current thread. */
class AmbientTxnTest {

    @Test
    void insideATransactionTheObjectbaseAndTxnAreFound() throws Exception {
        // A transient objectbase, closed by try-with-resources when the test ends.
        try (Objectbase ob = Objectbases.createTransient()) {
            ob.executeWrite("w", () -> {
                assertSame(ob, Objectbase.current());
                assertSame(ob, Objectbase.currentOrNull());
                assertSame(ManagedTxn.current(), WriteTxn.current());
                assertEquals("w", WriteTxn.current().getName());
                assertTrue(ObjectbaseOperation.isInProgress());
                assertTrue(ObjectbaseOperation.isInProgressAndRunning());
                // the binding belongs to this thread only
                assertNull(CompletableFuture.supplyAsync(Objectbase::currentOrNull).get(30, TimeUnit.SECONDS));
            });
            ob.executeRead("r", () -> {
                assertSame(ob, Objectbase.current());
                assertSame(ob, ManagedTxn.current().objectbase());
                // The expected message embeds the transaction's toString, so that is captured
                // first. Asking a read transaction for WriteTxn.current fails with
                // IllegalStateException.
                final String txn = ManagedTxn.current().toString();
                assertEquals("txn '" + txn + "' is not a WriteTxn",
                    assertThrows(IllegalStateException.class, WriteTxn::current).getMessage());
            });
        }
    }

    @Test
    void aManagedTransactionIsFoundUntilItIsDetached() throws Exception {
        try (Objectbase ob = Objectbases.createTransient()) {
            // startWriteTxn binds the new transaction to this thread at once, as the next
            // assertions show, and its priority is NORMAL by default.
            final ManagedTxn txn = ob.startWriteTxn("managed");
            assertSame(txn, ManagedTxn.current());
            assertSame(txn, WriteTxn.current());
            assertEquals(WriteTxn.ExecutionPriority.NORMAL, WriteTxn.current().getPriority());
            assertSame(ob, Objectbase.current());
            // Detaching clears every lookup on this thread. Attaching restores the same
            // transaction, and committing unbinds it again.
            txn.detachFromCurrentThread();
            assertNull(Objectbase.currentOrNull());
            assertFalse(ManagedTxn.isTransactionAttached());
            txn.attachToCurrentThread();
            assertSame(txn, ManagedTxn.current());
            txn.commit();
            assertNull(Objectbase.currentOrNull());
        }
    }

    @Test
    void outsideATransactionNothingIsFound() {
        assertNull(Objectbase.currentOrNull());
        assertFalse(ManagedTxn.isTransactionAttached());
        assertFalse(ObjectbaseOperation.isInProgress());
        assertFalse(ObjectbaseOperation.isInProgressAndRunning());
        // All three current() methods fail the same way, with IllegalStateException and the
        // message "no transaction", while the query methods answer null or false.
        assertEquals("no transaction", assertThrows(IllegalStateException.class, Objectbase::current).getMessage());
        assertEquals("no transaction", assertThrows(IllegalStateException.class, ManagedTxn::current).getMessage());
        assertEquals("no transaction", assertThrows(IllegalStateException.class, WriteTxn::current).getMessage());
    }
}
