/*
 * Exercises a commit-time listener on the shelf's stored book list. The log collects each
 * CollectionChange the wrapped listener receives, and operations() reduces it to operation names.
 * Each test gets a fresh transient base with root 1, closed afterwards, while the log and listener
 * belong to the test instance. The tests check when changes are delivered, how a registration is
 * bound to its commit or abort, and what a change outside a write transaction does.
 */
package com.calnolio.objectbase.test;

import com.calnolio.base.collection.CollectionChange;
import com.calnolio.base.collection.list.WList;
import com.calnolio.objectbase.Objectbase;
import com.calnolio.objectbase.ObjectbaseAccessException;
import com.calnolio.objectbase.Objectbases;
import com.calnolio.objectbase.OnCommitListener;
import com.calnolio.objectbase.test.model.Book;
import com.calnolio.objectbase.test.model.Shelf;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 10: commit-time listeners on a stored collection. */
class OnCommitListenerTest {

    private Objectbase ob;
    private final List<CollectionChange> log = new CopyOnWriteArrayList<>();
    /**
     * The same instance is registered and later removed, so extractChangedListener removes the one
     * that was added.
     */
    private final Consumer<CollectionChange> listener = OnCommitListener.of(log::add);

    @BeforeEach
    void open() throws Exception {
        ob = Objectbases.createTransient();
        ob.executeWrite("init", () -> ob.addRoot(1, new Shelf("s")));
    }

    @AfterEach
    void close() throws Exception {
        ob.close();
    }

    private WList<Book> books() {
        return ob.<Shelf>getRoot(1).books();
    }

    private List<String> operations() {
        return log.stream().map(CollectionChange::operation).toList();
    }

    @Test
    void firesOncePerChangeAfterCommitAndNotAfterAnAbort() throws Exception {
        ob.executeWrite("listen", () -> books().injectChangedListener(listener));
        ob.executeWrite("add", () -> {
            books().inject(new Book("a"));
            books().extractAtReturningElement(0);
            // Nothing is delivered while the transaction is still running.
            assertTrue(log.isEmpty());
        });
        // One entry per change, in change order, even though the inject and the extract cancel
        // each other out.
        assertEquals(List.of("inject", "extractAt"), operations());
        assertThrows(ObjectbaseAccessException.class, () -> ob.executeWrite("aborted", () -> {
            books().inject(new Book("b"));
            throw new IllegalStateException("abort");
        }));
        // The aborted inject adds nothing, so the count stays at the two from before.
        assertEquals(2, log.size());
    }

    @Test
    void aRegistrationCountsFromItsCommitOn() throws Exception {
        // registered in an aborted transaction: never there
        assertThrows(ObjectbaseAccessException.class, () -> ob.executeWrite("aborted", () -> {
            books().injectChangedListener(listener);
            throw new IllegalStateException("abort");
        }));
        ob.executeWrite("add", () -> books().inject(new Book("a")));
        // The registration was rolled back, so this commit is not logged.
        assertTrue(log.isEmpty());
        ob.executeWrite("listen and add", () -> {
            books().injectChangedListener(listener);
            books().inject(new Book("b"));
        });
        // A listener registered in the same transaction as a change already receives that change
        // at commit.
        assertEquals(List.of("inject"), operations());
        ob.executeWrite("unlisten", () -> books().extractChangedListener(listener));
        ob.executeWrite("add", () -> books().inject(new Book("c")));
        // After the removal commits, the inject of c is not logged.
        assertEquals(1, log.size());
    }

    @Test
    void aChangeOutsideAWriteTransactionFails() throws Exception {
        WList<Book> transientBooks = WList.of();
        transientBooks.injectChangedListener(listener);
        Book book = new Book("a");
        // A transient list that has a listener refuses a change when no transaction exists at all.
        IllegalStateException noTxn = assertThrows(IllegalStateException.class, () -> transientBooks.inject(book));
        assertEquals("no transaction", noTxn.getMessage());
        ObjectbaseAccessException e = assertThrows(ObjectbaseAccessException.class,
                () -> ob.executeRead("read", () -> transientBooks.inject(book)));
        // Inside a read transaction the change fails with a ClassCastException, wrapped in the
        // access exception.
        assertInstanceOf(ClassCastException.class, e.getCause());
        assertTrue(log.isEmpty());
    }
}
