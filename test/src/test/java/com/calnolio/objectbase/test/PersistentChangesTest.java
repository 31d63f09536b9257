/*
 * Checks how changes to persistent Shelf, Book and Tags objects are recorded, kept and refused.
 * storedShelf yields a Shelf whose state, as describe shows, is label a, count 0 and no books.
 * Assertions run in read transactions or go through TestSupport, which exposes oids, pending
 * changes and whether an object is stored. The cases are committed field and list changes, setting
 * a field back, a failed duplicate inject, an object from another base, and changes inside a read
 * transaction.
 */
package com.calnolio.objectbase.test;

import com.calnolio.base.collection.list.IList;
import com.calnolio.base.sugar.DuplicateElementException;
import com.calnolio.objectbase.Objectbase;
import com.calnolio.objectbase.ObjectbaseAccessException;
import com.calnolio.objectbase.Objectbases;
import com.calnolio.objectbase._testsupport.TestSupport;
import com.calnolio.objectbase.test.model.Book;
import com.calnolio.objectbase.test.model.Shelf;
import com.calnolio.objectbase.test.model.Tags;
import com.calnolio.objectbase.txn.ObjectbaseAccess;
import com.calnolio.objectbase.txn.ObjectbaseAction;

import org.junit.jupiter.api.Test;

import static com.calnolio.objectbase.test.Fixtures.storedShelf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 2: changes to fields and collections of persistent objects. */
class PersistentChangesTest {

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
                // loose is changed but never linked into a stored list, so it stays outside the
                // base.
                loose.title("still loose");
            });
            ob.executeWrite("more", () -> {
                linked.title("t2");
                // Removes index 1, the u book, which leaves linked alone at index 0.
                shelf.books().extractAtReturningElement(1);
            });
            ob.executeRead("read", () -> {
                assertEquals("b", shelf.label());
                assertEquals(3, shelf.count());
                assertEquals(1, shelf.books().size());
                assertEquals("t2", shelf.books().get(0).title());
            });
            // Linking through the list gave linked a stored oid above the reserved range.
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
                // count is back at 0, but the label still differs from a, so changes remain; the
                // record only clears once the label is back too.
                assertTrue(TestSupport.containsChanges(ob, shelf));
                shelf.label("a");
                assertFalse(TestSupport.containsChanges(ob, shelf));
            });
            assertEquals("a", ob.executeRead("read", () -> shelf.label()));
        }
    }

    @Test
    void aFailedInjectOfAPresentElementIsADuplicateAndLeavesNothingBehind() throws Exception {
        try (Objectbase ob = Objectbases.createTransient()) {
            ob.executeWrite("init", () -> ob.addRoot(2, new Tags()));
            // DoNotCloneResult hands back the stored root itself, so the later transactions act on
            // the stored Tags.
            final Tags tags = ob.executeRead("root", ObjectbaseAccess.DoNotCloneResult.of(() -> ob.getRoot(2)));
            ob.executeWrite("a", () -> tags.names().inject("a"));
            final ObjectbaseAccessException e = assertThrows(ObjectbaseAccessException.class,
                () -> ob.executeWrite("b and a", () -> tags.names().injectAll(IList.of("b", "a"))));
            assertInstanceOf(DuplicateElementException.class, e.getCause());
            // the next write has the failed one's revision number and must not see its "b"
            ob.executeWrite("c", () -> tags.names().inject("c"));
            // The c write must commit without picking up the failed b.
            assertFalse(ob.executeRead("b", () -> tags.names().contains("b")));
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
            // The last of the ten books is stored in other and is taken out without a clone.
            final Book foreign = other.executeRead("last", ObjectbaseAccess.DoNotCloneResult.of(() -> otherShelf.books().get(9)));
            final IllegalStateException e = assertThrows(IllegalStateException.class,
                () -> ob.executeWrite("link", () -> shelf.books().inject(foreign)));
            assertTrue(e.getMessage().endsWith("Object may be originating from a different Objectbase instance."), e.getMessage());
            // The refused commit leaves ob's list empty.
            assertEquals(0, (int) ob.executeRead("size", () -> shelf.books().size()));
        }
    }

    @Test
    void changesInAReadTransactionFail() throws Exception {
        try (Objectbase ob = Objectbases.createTransient()) {
            final Shelf shelf = storedShelf(ob);
            final String outsideWrite = "Persistent objects can only be modified within write transaction!";
            assertRefusedInRead(ob, outsideWrite, () -> shelf.label("x"));
            assertRefusedInRead(ob, outsideWrite, () -> shelf.books().inject(new Book("t")));
            // a set to the stored value logs nothing, but still reaches the read transaction
            assertRefusedInRead(ob, "Can't register changes in read transaction!", () -> shelf.label("a"));
            // None of the three refused changes took effect.
            assertEquals("a 0 []", Fixtures.describe(ob));
        }
    }

    /**
     * Runs change in a read transaction and expects an ObjectbaseAccessException whose cause is an
     * IllegalStateException with exactly the given message.
     */
    private static void assertRefusedInRead(Objectbase ob, String message, ObjectbaseAction change) {
        final ObjectbaseAccessException e = assertThrows(ObjectbaseAccessException.class, () -> ob.executeRead("read", change));
        assertEquals(message, assertInstanceOf(IllegalStateException.class, e.getCause()).getMessage());
    }
}
