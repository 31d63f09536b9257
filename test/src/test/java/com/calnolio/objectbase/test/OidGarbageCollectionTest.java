/*
 * Checks that a commit renumbers the surviving objects into a dense oid range. fillAndThin leaves
 * 90 unreachable books, and a gc period of 1 lets the next committed write run the collection.
 * Each test reads the last assigned id through TestSupport before and after a relabel commit.
 * Title-to-oid maps show that the data and its list order survive. The cases are a transient base,
 * a base whose read transaction stays open on another thread, and a file-based base reopened both
 * normally and in viewer mode.
 */
package com.calnolio.objectbase.test;

import com.calnolio.file.JdkFileBridge;
import com.calnolio.objectbase.FileBasedObjectbase;
import com.calnolio.objectbase.Objectbase;
import com.calnolio.objectbase.ObjectbaseOptions;
import com.calnolio.objectbase.Objectbases;
import com.calnolio.objectbase.WriteChannelOptions;
import com.calnolio.objectbase._testsupport.TestSupport;
import com.calnolio.objectbase.test.model.Book;
import com.calnolio.objectbase.test.model.Shelf;
import com.calnolio.objectbase.txn.ManagedTxn;
import com.calnolio.objectbase.underthehood.viewer.BeamableObjectWrapper;
import com.calnolio.objectbase.underthehood.viewer.PrivilegedObjectbaseAccess;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.calnolio.objectbase.test.Fixtures.open;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 21: after a commit the oids of unlinked objects are reclaimed by compacting the reachable ones. */
class OidGarbageCollectionTest {

    /**
     * Root 1 (oid 41, its book list 42) gets 100 books (43..142); 90 of them are unlinked again,
     * b90..b99 stay.
     */
    static void fillAndThin(Objectbase ob) throws Exception {
        // Runs as one commit; the later assertion of 142 as last id depends on each injected book
        // taking exactly one fresh oid here.
        ob.executeWrite("fill", () -> {
            Shelf shelf = ob.getRoot(1);
            for (int i = 0; i < 100; i++) {
                shelf.books().inject(new Book("b" + i));
            }
        });
        ob.executeWrite("thin", () -> {
            Shelf shelf = ob.getRoot(1);
            for (int i = 0; i < 90; i++) {
                // Index 0 is removed ninety times, and each removal shifts the rest down, so
                // b0..b89 go in order and b90..b99 end up at positions 0..9.
                shelf.books().extractAtReturningElement(0);
            }
        });
    }

    static void relabel(Objectbase ob, String label) throws Exception {
        // Any committed write gives the commit after which the collection can run; the label value
        // only shows that data is kept.
        ob.executeWrite("relabel", () -> ob.<Shelf>getRoot(1).label(label));
    }

    /** Title to oid of the books of root 1, in list order. */
    static Map<String, Integer> oidsByTitle(Objectbase ob) throws Exception {
        // A LinkedHashMap keeps keys in list order, which titles() relies on; traversing the
        // stored list needs a read transaction.
        return ob.executeRead("oids", () -> {
            Map<String, Integer> oids = new LinkedHashMap<>();
            ob.<Shelf>getRoot(1).books().forEach(book -> oids.put(book.title(), TestSupport.getOID(book)));
            return oids;
        });
    }

    static String titles(Map<String, Integer> oidsByTitle) {
        // Joins the keys in insertion order, e.g. b90,b91,...,b99 for the thinned shelf.
        return String.join(",", oidsByTitle.keySet());
    }

    @Test
    void unlinkedOidsAreReclaimedAndTheDataStaysTheSame() throws Exception {
        try (Objectbase ob = Objectbases.createTransient()) {
            ob.executeWrite("init", () -> ob.addRoot(1, new Shelf("s")));
            fillAndThin(ob);
            // the default period is far from reached
            assertEquals(142, TestSupport.getLastLNID(ob));

            // With the period at 1, the next commit is enough to start the collection, as the drop
            // from 142 to 52 below shows.
            TestSupport.setGcPeriodAsOIDDelta(ob, 1);
            relabel(ob, "after");
            // The collection must have finished, not just started, before the last id is final.
            assertFalse(TestSupport.isGcOngoing(ob));
            // dense: the shelf, its list and ten books
            assertEquals(52, TestSupport.getLastLNID(ob));
            Map<String, Integer> oids = oidsByTitle(ob);
            assertEquals("b90,b91,b92,b93,b94,b95,b96,b97,b98,b99", titles(oids));
            // Twelve live objects from oid 41 give 41 + 12 - 1 = 52, so the ten books must fill
            // exactly the ten distinct slots 43..52 after the shelf (41) and its list (42).
            assertEquals(10, oids.values().stream().filter(oid -> oid >= 43 && oid <= 52).distinct().count());
            assertEquals("after", ob.executeRead("label", () -> ob.<Shelf>getRoot(1).label()));

            ob.executeWrite("add", () -> ob.<Shelf>getRoot(1).books().inject(new Book("new")));
            // Allocation continues from the compacted last id, so the new book gets 52 + 1 = 53
            // rather than 143.
            assertEquals(53, oidsByTitle(ob).get("new"));
        }
    }

    @Test
    void noCompactionWhileAnotherTransactionIsOpen() throws Exception {
        try (Objectbase ob = Objectbases.createTransient()) {
            ob.executeWrite("init", () -> ob.addRoot(1, new Shelf("s")));
            fillAndThin(ob);
            TestSupport.setGcPeriodAsOIDDelta(ob, 1);

            ManagedTxn reader = ob.startReadTxn("hold");
            // Detached so this thread can run the write below while the read transaction stays
            // open.
            reader.detachFromCurrentThread();
            relabel(ob, "while reading");
            // The open reader holds the collection off, so the last id stays at 142 even though
            // the period is 1.
            assertEquals(142, TestSupport.getLastLNID(ob));
            // Reattached before commit, so the transaction is ended on the thread that now holds
            // it.
            reader.attachToCurrentThread();
            reader.commit();

            relabel(ob, "after reading");
            // Once the reader has ended, the next commit compacts to 52 as in the first test.
            assertEquals(52, TestSupport.getLastLNID(ob));
        }
    }

    @Test
    void aFileBasedObjectbaseReopensWithTheCompactedOids(@TempDir Path dir) throws Exception {
        CountDownLatch snapshotWritten = new CountDownLatch(1);
        // The latch counts down when the write channel has finished transferring the initial
        // snapshot.
        ObjectbaseOptions options = ObjectbaseOptions.of(WriteChannelOptions.of().snapshotTransferFinishedListener(channel -> snapshotWritten.countDown()));
        Map<String, Integer> before;
        try (FileBasedObjectbase ob = open(dir, options)) {
            // the file's initial snapshot is read in a transaction of its own, which would hold off the collection
            assertTrue(snapshotWritten.await(60, TimeUnit.SECONDS));
            fillAndThin(ob);
            TestSupport.setGcPeriodAsOIDDelta(ob, 1);
            relabel(ob, "after");
            assertEquals(52, TestSupport.getLastLNID(ob));
            // changes after the collection name the compacted oids
            ob.executeWrite("after gc", () -> {
                Shelf shelf = ob.getRoot(1);
                // After compaction get(0) is b90, now under oid 43, and the new book takes 53; the
                // stored records of this write must refer to those numbers.
                shelf.books().get(0).title("b90 changed");
                shelf.books().inject(new Book("new"));
            });
            before = oidsByTitle(ob);
        }
        // Checked after close; the map was captured inside the first session.
        assertEquals("b90 changed,b91,b92,b93,b94,b95,b96,b97,b98,b99,new", titles(before));

        try (FileBasedObjectbase ob = open(dir, ObjectbaseOptions.of())) {
            // The reopened base must report 53 as last id and the same title-to-oid map, so the
            // stored state carries the renumbered oids and not the old 43..142 range.
            assertEquals(53, TestSupport.getLastLNID(ob));
            assertEquals(before, oidsByTitle(ob));
        }

        // the viewer replays the renaming onto its wrappers as well
        try (Objectbase viewer = PrivilegedObjectbaseAccess.initFileBasedInViewerMode(
                JdkFileBridge.toFilePath(dir.resolve(FileBasedObjectbase.getFileName(0))), ObjectbaseOptions.of(), ViewerModeTest.AS_STORED)) {
            // The viewer hands out wrappers instead of model objects, so fields are read by name;
            // Map.equals then compares these keys with the String titles of before.
            Map<Object, Integer> viewed = viewer.executeRead("view", () -> {
                Map<Object, Integer> oids = new LinkedHashMap<>();
                BeamableObjectWrapper shelf = PrivilegedObjectbaseAccess.getRoot(1);
                for (Object book : (Iterable<?>) shelf.getFieldData("books")) {
                    oids.put(((BeamableObjectWrapper) book).getFieldData("title"), PrivilegedObjectbaseAccess.getOid(book));
                }
                return oids;
            });
            // Equal maps mean the viewer's wrappers hold the same oids as the model objects, in
            // the same list order.
            assertEquals(before, viewed);
        }
    }
}
