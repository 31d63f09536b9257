/*
 * Runs actions and accesses across two transient bases through the parallel builders of
 * Objectbase. Each base holds a Shelf as root 1, labelled one and two. The shelf helper reads root
 * 1, and count reads it inside its own read transaction. The tests cover result order, results
 * left out when null, entries nested in a caller's transaction through allowNesting, and inputs
 * that are refused.
 */
package com.calnolio.objectbase.test;

import com.calnolio.base.collection.list.IList;
import com.calnolio.objectbase.Objectbase;
import com.calnolio.objectbase.ObjectbaseAccessException;
import com.calnolio.objectbase.ObjectbaseException;
import com.calnolio.objectbase.Objectbases;
import com.calnolio.objectbase.test.model.Shelf;

import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 6: parallel actions and accesses over two objectbases. */
class ParallelTest {

    private Objectbase ob1;
    private Objectbase ob2;

    @BeforeEach
    void open() throws Exception {
        ob1 = withShelf("one");
        ob2 = withShelf("two");
    }

    @AfterEach
    void close() throws Exception {
        ob1.close();
        ob2.close();
    }

    private static Objectbase withShelf(String label) throws Exception {
        Objectbase ob = Objectbases.createTransient();
        ob.executeWrite("init", () -> ob.addRoot(1, new Shelf(label)));
        return ob;
    }

    private static Shelf shelf(Objectbase ob) {
        return ob.getRoot(1);
    }

    private static int count(Objectbase ob) throws Exception {
        return ob.executeRead("count", () -> shelf(ob).count());
    }

    @Test
    void writesOnTwoObjectbasesAndAccessResultsInEntryOrder() throws Exception {
        // Both writes commit as separate transactions; count 1 and count 2 later appear in the
        // results as one1 and two2.
        Objectbase.parallelActionBuilder()
                .addWrite(ob1, "w1", () -> shelf(ob1).count(1))
                .addWrite(ob2, "w2", () -> shelf(ob2).count(2))
                .executeInParallel();
        // the first entry ends last: it waits for the second one
        CountDownLatch secondRan = new CountDownLatch(1);
        IList<String> results = Objectbase.<String>parallelAccessBuilder()
                .addRead(ob2, "r2", () -> {
                    // The wait is bounded, so a run that is not really parallel fails after 30
                    // seconds instead of hanging.
                    assertTrue(secondRan.await(30, SECONDS));
                    return shelf(ob2).label() + shelf(ob2).count();
                })
                .addRead(ob1, "r1", () -> {
                    secondRan.countDown();
                    return shelf(ob1).label() + shelf(ob1).count();
                })
                .evaluateInParallel();
        // Results follow the order of the entries, not the order they finish in, so two2 comes
        // first although r2 ends last.
        assertEquals(IList.of("two2", "one1"), results);
    }

    @Test
    void anAccessWithoutResultIsLeftOutOfTheList() throws Exception {
        IList<String> results = Objectbase.<String>parallelAccessBuilder()
                .addWrite(ob1, "none", () -> {
                    shelf(ob1).count(1);
                    return null;
                })
                .addRead(ob2, "label", () -> shelf(ob2).label())
                .evaluateInParallel();
        // The null result is dropped, so only ob2's label is left in the list.
        assertEquals(IList.of("two"), results);
        // The write still commits even though its result is left out.
        assertEquals(1, count(ob1));
    }

    @Test
    void nestedEntriesBelongToTheCallersTransaction() throws Exception {
        // a nested read sees the caller's change; a failing caller takes the nested write along
        assertThrows(ObjectbaseAccessException.class, () -> ob1.executeWrite("outer", () -> {
            shelf(ob1).count(1);
            Objectbase.parallelActionBuilder().allowNesting()
                    .addWrite(ob2, "nested write", () -> shelf(ob2).count(2))
                    .addRead(ob1, "nested read", () -> assertEquals(1, shelf(ob1).count()))
                    .executeInParallel();
            throw new IllegalStateException("outer fails");
        }));
        // The outer failure also rolls back the nested write on ob2, so its count stays at 0.
        assertEquals(0, count(ob2));
        long revision = ob2.getCurrentRevisionID();
        ob1.executeWrite("outer", () -> Objectbase.parallelActionBuilder().allowNesting()
                .addWrite(ob2, "nested write", () -> shelf(ob2).count(2))
                .executeInParallel());
        assertEquals(2, count(ob2));
        // The nested write commits together with the caller and adds exactly one revision to ob2.
        assertEquals(revision + 1, ob2.getCurrentRevisionID());
    }

    @Test
    void refusesAnEmptyAccessListAndTwoNestedWritesOnOneObjectbase() throws Exception {
        IllegalStateException empty = assertThrows(IllegalStateException.class,
                () -> Objectbase.parallelAccessBuilder().evaluateInParallel());
        // An empty builder is refused with an IllegalStateException.
        assertEquals("ParallelAccess.evaluateInParallel(): list is empty", empty.getMessage());
        // inside a read of ob2 both writes on ob1 are children of one master transaction
        ObjectbaseAccessException e = assertThrows(ObjectbaseAccessException.class, () -> ob2.executeRead("outer", () ->
                Objectbase.parallelActionBuilder().allowNesting()
                        .addWrite(ob1, "n1", () -> shelf(ob1).count(1))
                        .addWrite(ob1, "n2", () -> shelf(ob1).count(2))
                        .executeInParallel()));
        assertInstanceOf(ObjectbaseException.class, e.getCause());
        assertEquals("Can't execute parallel write transactions on same Objectbase", e.getCause().getMessage());
        // The refusal leaves neither nested write behind, so ob1 keeps count 0.
        assertEquals(0, count(ob1));
    }
}
