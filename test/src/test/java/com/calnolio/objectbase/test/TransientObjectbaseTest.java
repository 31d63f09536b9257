/*
 * Tests the basic behaviour of a transient objectbase. Committed roots are seen by later reads,
 * and each write moves the revision on by one. A missing root is null or refused. A transaction's
 * result is copied unless it is marked DoNotCloneResult. A closed objectbase refuses transactions,
 * and so does a transaction nested on the same thread. A failing write rolls back every change it
 * made.
 */
package com.calnolio.objectbase.test;

import com.calnolio.objectbase.Objectbase;
import com.calnolio.objectbase.ObjectbaseAccessException;
import com.calnolio.objectbase.ObjectbaseException;
import com.calnolio.objectbase.Objectbases;
import com.calnolio.objectbase._testsupport.TestSupport;
import com.calnolio.objectbase.test.model.Book;
import com.calnolio.objectbase.test.model.Shelf;
import com.calnolio.objectbase.txn.ObjectbaseAccess;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 1: a transient objectbase with roots and read/write transactions. */
class TransientObjectbaseTest {

    @Test
    void aCommittedRootIsSeenByALaterRead() throws Exception {
        try (Objectbase ob = Objectbases.createTransient()) {
            // Two writes follow, so the revision ends at start + 2. The read between them does not
            // move it.
            final long start = ob.getCurrentRevisionID();
            ob.executeWrite("init", () -> ob.addRoot(1, new Shelf("a")));
            assertEquals("a", ob.executeRead("read", () -> ob.<Shelf>getRoot(1).label()));
            ob.executeWrite("rename", () -> ob.<Shelf>getRoot(1).label("b"));
            assertEquals(start + 2, ob.getCurrentRevisionID());
            assertEquals("b", ob.executeRead("read", () -> ob.<Shelf>getRoot(1).label()));
        }
    }

    @Test
    void aMissingRootIsNullOrRefused() throws Exception {
        try (Objectbase ob = Objectbases.createTransient()) {
            ob.executeRead("read", () -> {
                // getRootOrNull returns null for a missing ID, while getRoot throws with a message
                // naming it.
                assertNull(ob.getRootOrNull(7));
                final IllegalStateException e = assertThrows(IllegalStateException.class, () -> ob.getRoot(7));
                assertTrue(e.getMessage().startsWith("no root with id 7"), e.getMessage());
            });
            // addRoot outside a write transaction is refused.
            assertTrue(assertThrows(IllegalStateException.class, () -> ob.addRoot(1, new Shelf("outside")))
                .getMessage().startsWith("addRoot() needs a write transaction"));
        }
    }

    @Test
    void anAccessResultIsACopyUnlessDoNotCloneResult() throws Exception {
        try (Objectbase ob = Objectbases.createTransient()) {
            ob.executeWrite("init", () -> ob.addRoot(1, new Shelf("a")));
            // DoNotCloneResult hands back the stored instance itself, so two reads return the same
            // object.
            final Shelf stored = ob.executeRead("same", ObjectbaseAccess.DoNotCloneResult.of(() -> ob.getRoot(1)));
            assertSame(stored, ob.executeRead("again", ObjectbaseAccess.DoNotCloneResult.of(() -> ob.getRoot(1))));
            // the copy shows the transaction's own change and is no longer tied to the objectbase
            final Shelf copy = ob.executeWrite("change", () -> {
                stored.label("b");
                return stored;
            });
            assertNotSame(stored, copy);
            assertEquals("b", copy.label());
            copy.label("copy");
            // Changing the copy did not change the stored shelf.
            assertEquals("b", ob.executeRead("label", () -> stored.label()));
            // a value that is not persistent is handed on as it is
            final String label = "plain";
            // A non-persistent value is returned as the same instance.
            assertSame(label, ob.executeRead("plain", () -> label));
        }
    }

    @Test
    void aClosedObjectbaseRefusesTransactions() throws Exception {
        final Objectbase ob = Objectbases.createTransient();
        ob.close();
        final ObjectbaseException e = assertThrows(ObjectbaseException.class, () -> ob.executeRead("late", () -> ob.getRootOrNull(1)));
        assertTrue(e.getMessage().endsWith("is not loaded"), e.getMessage());
    }

    @Test
    void aTransactionInsideAnotherOnTheSameThreadIsRefused() throws Exception {
        try (Objectbase ob = Objectbases.createTransient()) {
            // The nested read is refused. The refusal reaches the caller as the cause of the
            // ObjectbaseAccessException from the outer write.
            final ObjectbaseAccessException e = assertThrows(ObjectbaseAccessException.class, () -> ob.executeWrite("outer", () -> {
                ob.addRoot(1, new Shelf("a"));
                ob.executeRead("inner", () -> ob.getRoot(1));
            }));
            assertEquals("'inner' can't be started while a transaction is attached to this thread", e.getCause().getMessage());
            // The outer write was rolled back as well, so root 1 was never added.
            assertNull(ob.executeRead("read", () -> ob.getRootOrNull(1)));
        }
    }

    @Test
    void aFailingActionRollsBack() throws Exception {
        try (Objectbase ob = Objectbases.createTransient()) {
            final Shelf shelf = Fixtures.storedShelf(ob);
            final long revision = ob.getCurrentRevisionID();
            final Book book = new Book("t");
            final IllegalArgumentException cause = new IllegalArgumentException("boom");
            final ObjectbaseAccessException e = assertThrows(ObjectbaseAccessException.class, () -> ob.executeWrite("fail", () -> {
                shelf.label("changed");
                shelf.count(5);
                shelf.books().inject(book);
                ob.addRoot(2, new Shelf("second"));
                throw cause;
            }));
            // The action's own exception instance is kept as the cause.
            assertSame(cause, e.getCause());
            assertEquals(revision, ob.getCurrentRevisionID());
            // The shelf is back to its stored state, "a 0 []" as Fixtures.describe renders it.
            assertEquals("a 0 []", Fixtures.describe(ob));
            assertNull(ob.executeRead("read", () -> ob.getRootOrNull(2)));
            // the list's change log is cleared and the new book got no oid
            assertFalse(TestSupport.containsChanges(ob, shelf.books()));
            assertFalse(TestSupport.isObjectbased(book));
            // A read whose action throws is wrapped in the same way as a write.
            assertThrows(ObjectbaseAccessException.class, () -> ob.executeRead("fail", () -> {
                throw new IllegalStateException("read");
            }));
        }
    }
}
