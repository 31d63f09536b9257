/*
 * Exercises the TestSupport helpers. After a restart, the revision ID and last LNID are unchanged,
 * and roots are materialized as new instances with the same OIDs. Those roots can be written
 * again, and new objects take IDs after the old ones. The second test follows an object's state
 * through commits. A shelf is not objectbased before it is stored, storing it with a list and a
 * book raises the last LNID by three, and change tracking shows only inside the write that made
 * the change.
 */
package com.calnolio.objectbase.test;

import com.calnolio.objectbase.Objectbase;
import com.calnolio.objectbase.Objectbases;
import com.calnolio.objectbase._testsupport.TestObject;
import com.calnolio.objectbase._testsupport.TestSupport;
import com.calnolio.objectbase.test.model.Book;
import com.calnolio.objectbase.test.model.Shelf;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 20: TestSupport shows the library's internal state and restarts an objectbase in place. */
class TestSupportTest {

    @Test
    void restartMaterializesTheSameRootsAndRevisionAgain() throws Exception {
        try (Objectbase ob = Objectbases.createTransient()) {
            TestObject root = new TestObject();
            ob.executeWrite("init", () -> {
                ob.addRoot(1, root);
                Shelf shelf = new Shelf("s");
                shelf.books().inject(new Book("Dune"));
                ob.addRoot(2, shelf);
            });
            int oid = TestSupport.getOID(root);
            // OIDs up to maxReservedOID are reserved, so an assigned OID lies above them.
            assertTrue(oid > TestSupport.maxReservedOID(), "oid " + oid);
            long revision = TestSupport.getRevisionID(ob);
            int lastLnid = TestSupport.getLastLNID(ob);

            TestSupport.restart(ob);

            assertEquals(revision, TestSupport.getRevisionID(ob));
            assertEquals(lastLnid, TestSupport.getLastLNID(ob));
            ob.executeRead("read", () -> {
                Object restored = ob.getRoot(1);
                // After the restart the root is a new instance, though it keeps the same OID.
                assertNotSame(root, restored);
                assertInstanceOf(TestObject.class, restored);
                assertEquals(oid, TestSupport.getOID(restored));
                assertEquals("Dune", ob.<Shelf>getRoot(2).books().get(0).title());
            });
            // the restarted objects are objectbased again and new ones continue after the old oids
            ob.executeWrite("after restart", () -> {
                Shelf shelf = ob.getRoot(2);
                shelf.label("t");
                assertTrue(TestSupport.containsChanges(ob, shelf));
                shelf.books().inject(new Book("Emma"));
            });
            // The one write after the restart advanced the revision by one.
            assertEquals(revision + 1, TestSupport.getRevisionID(ob));
            // The new book is the only object created in that write, so it gets the next ID after
            // the last LNID.
            assertEquals(lastLnid + 1, ob.executeRead("oid", () -> TestSupport.getOID(ob.<Shelf>getRoot(2).books().get(1))));
        }
    }

    @Test
    void objectStateFollowsTheCommit() throws Exception {
        try (Objectbase ob = Objectbases.createTransient()) {
            Shelf shelf = new Shelf("s");
            assertFalse(TestSupport.isObjectbased(shelf));
            // An object that has not been stored has OID 0.
            assertEquals(0, TestSupport.getOID(shelf));
            // A fresh objectbase has handed out no IDs beyond the reserved ones.
            assertEquals(TestSupport.maxReservedOID(), TestSupport.getLastLNID(ob));

            ob.executeWrite("init", () -> {
                ob.addRoot(1, shelf);
                shelf.books().inject(new Book("Dune"));
            });
            assertTrue(TestSupport.isObjectbased(shelf));
            // the shelf, its list and the book
            assertEquals(TestSupport.maxReservedOID() + 3, TestSupport.getLastLNID(ob));

            ob.executeWrite("change", () -> {
                shelf.label("t");
                assertTrue(TestSupport.containsChanges(ob, shelf));
                // Only the label changed, so the book list has no changes of its own.
                assertFalse(TestSupport.containsChanges(ob, shelf.books()));
            });
            // After the commit, the shelf's changes are no longer reported.
            assertFalse(TestSupport.containsChanges(ob, shelf));
            // A String is not a persistent type, so isObjectbased fails with a ClassCastException
            // instead of returning false.
            assertThrows(ClassCastException.class, () -> TestSupport.isObjectbased("text"));
        }
    }
}
