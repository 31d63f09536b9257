package com.calnolio.objectbase.test;

import com.calnolio.objectbase.Objectbase;
import com.calnolio.objectbase.ObjectbaseAccessException;
import com.calnolio.objectbase.Objectbases;
import com.calnolio.objectbase._testsupport.TestSupport;
import com.calnolio.objectbase.test.model.Book;
import com.calnolio.objectbase.test.model.Shelf;
import com.calnolio.objectbase.txn.ObjectbaseAccess;
import com.calnolio.objectbase.txn.ObjectbaseAction;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 2: changes to fields and collections of persistent objects. */
class PersistentChangesTest {

    private static Shelf storedShelf(Objectbase ob) throws Exception {
        ob.executeWrite("init", () -> ob.addRoot(1, new Shelf("a")));
        return ob.executeRead("root", ObjectbaseAccess.DoNotCloneResult.of(() -> ob.getRoot(1)));
    }

    @Test
    void fieldAndListChangesAreKeptAfterCommit() throws Exception {
        try (Objectbase ob = Objectbases.createTransient()) {
            final Shelf shelf = storedShelf(ob);
            final Book linked = new Book("t");
            final Book loose = new Book("never linked");
            ob.executeWrite("change", () -> {
                shelf.label("b");
                shelf.count(3);
                shelf.books().inject(linked);
                shelf.books().inject(new Book("u"));
                loose.title("still loose");
            });
            ob.executeWrite("more", () -> {
                linked.title("t2");
                shelf.books().extractAtReturningElement(1);
            });
            ob.executeRead("read", () -> {
                assertEquals("b", shelf.label());
                assertEquals(3, shelf.count());
                assertEquals(1, shelf.books().size());
                assertEquals("t2", shelf.books().get(0).title());
            });
            assertTrue(TestSupport.getOID(linked) > TestSupport.maxReservedOID());
            assertFalse(TestSupport.isObjectbased(loose));
        }
    }

    @Test
    void settingAFieldBackRecordsNoChange() throws Exception {
        try (Objectbase ob = Objectbases.createTransient()) {
            final Shelf shelf = storedShelf(ob);
            ob.executeWrite("back", () -> {
                shelf.label("x");
                shelf.count(2);
                assertTrue(TestSupport.containsChanges(ob, shelf));
                shelf.count(0);
                assertTrue(TestSupport.containsChanges(ob, shelf));
                shelf.label("a");
                assertFalse(TestSupport.containsChanges(ob, shelf));
            });
            assertEquals("a", ob.executeRead("read", () -> shelf.label()));
        }
    }

    @Test
    void anAbortedWriteLeavesNoChange() throws Exception {
        try (Objectbase ob = Objectbases.createTransient()) {
            final Shelf shelf = storedShelf(ob);
            final Book book = new Book("t");
            assertThrows(ObjectbaseAccessException.class, () -> ob.executeWrite("fail", () -> {
                shelf.books().inject(book);
                throw new IllegalStateException("fail");
            }));
            assertEquals(0, (int) ob.executeRead("size", () -> shelf.books().size()));
            assertFalse(TestSupport.containsChanges(ob, shelf.books()));
            assertFalse(TestSupport.isObjectbased(book));
        }
    }

    @Test
    void anObjectOfAnotherObjectbaseIsRefusedAtCommit() throws Exception {
        try (Objectbase ob = Objectbases.createTransient(); Objectbase other = Objectbases.createTransient()) {
            final Shelf shelf = storedShelf(ob);
            final Shelf otherShelf = storedShelf(other);
            other.executeWrite("fill", () -> {
                for (int i = 0; i < 10; i++) {
                    otherShelf.books().inject(new Book("b" + i));
                }
            });
            final Book foreign = other.executeRead("last", ObjectbaseAccess.DoNotCloneResult.of(() -> otherShelf.books().get(9)));
            final IllegalStateException e = assertThrows(IllegalStateException.class,
                () -> ob.executeWrite("link", () -> shelf.books().inject(foreign)));
            assertTrue(e.getMessage().endsWith("Object may be originating from a different Objectbase instance."), e.getMessage());
            assertEquals(0, (int) ob.executeRead("size", () -> shelf.books().size()));
        }
    }

    @Test
    void changesOutsideAWriteTransactionFail() throws Exception {
        try (Objectbase ob = Objectbases.createTransient()) {
            final Shelf shelf = storedShelf(ob);
            final String outsideWrite = "Persistent objects can only be modified within write transaction!";
            for (final ObjectbaseAction change : new ObjectbaseAction[]{
                    () -> shelf.label("x"), () -> shelf.books().inject(new Book("t"))}) {
                assertFails(outsideWrite, () -> ob.executeRead("read", change));
                assertFails(outsideWrite, change::execute);
            }
            // a set to the stored value logs nothing, but still reaches the read transaction
            assertFails("Can't register changes in read transaction!", () -> ob.executeRead("same", () -> shelf.label("a")));
            assertEquals("a", ob.executeRead("read", () -> shelf.label()));
        }
    }

    /** Fails with the message directly or, from an executeRead, as the cause. */
    private static void assertFails(String message, Executable change) {
        Throwable e = assertThrows(Exception.class, change);
        if (e instanceof ObjectbaseAccessException) {
            e = e.getCause();
        }
        assertEquals(message, assertInstanceOf(IllegalStateException.class, e).getMessage());
    }
}
