/*
 * Tests how concurrent writers are scheduled: a second writer queues behind an open write
 * transaction, cancellation stops both pending and running writers, channel transactions refuse
 * cancellation, and a queued writer times out after at least sixty seconds. Each test gets a fresh
 * transient objectbase whose root 1 is a Shelf labelled "a". Background writes run on a cached
 * pool created with the test instance. shelf() and label() read that root. writeInBackground
 * submits a named write whose result the test awaits through its Future. Cleanup aborts any
 * transaction still attached to the test thread before it shuts the pool down and releases the
 * objectbase.
 */
package com.calnolio.objectbase.test;

import com.calnolio.base.io.particle.WParticleTunnel;
import com.calnolio.objectbase.DatabaseWriteChannel;
import com.calnolio.objectbase.Objectbase;
import com.calnolio.objectbase.ObjectbaseAccessException;
import com.calnolio.objectbase.ObjectbaseTimeoutException;
import com.calnolio.objectbase.Objectbases;
import com.calnolio.objectbase.TransactionDetails;
import com.calnolio.objectbase.TransactionDetails.TransactionType;
import com.calnolio.objectbase.WriteChannelOptions;
import com.calnolio.objectbase.test.model.Shelf;
import com.calnolio.objectbase.txn.ManagedTxn;
import com.calnolio.objectbase.txn.TxnCanceledException;
import com.calnolio.objectbase.txn.WriteTxn;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static com.calnolio.objectbase.test.Fixtures.awaitPending;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 7: write scheduling, cancellation and the planner's timeout. */
class SchedulingTest {

    /**
     * A cached pool starts a new thread whenever none is idle, so a writer blocked in the queue
     * never keeps another background task from starting.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private Objectbase ob;

    @BeforeEach
    void open() throws Exception {
        ob = Objectbases.createTransient();
        // Every test reads root 1 through shelf(). The cancel and timeout tests expect its label
        // to still be "a" after the writes they stopped.
        ob.executeWrite("init", () -> ob.addRoot(1, new Shelf("a")));
    }

    /** Forced, so a test that failed midway leaves nothing running. */
    @AfterEach
    void close() throws Exception {
        // startWriteTxn leaves its transaction attached to the test thread. A test that fails
        // before commit would otherwise still have it attached when the objectbase is released.
        if (ManagedTxn.isTransactionAttached()) {
            ManagedTxn.current().abort();
        }
        // shutdownNow interrupts background writers that are still queued or spinning.
        pool.shutdownNow();
        ob.release(true);
    }

    private Shelf shelf() {
        return ob.getRoot(1);
    }

    private String label() throws Exception {
        // This opens its own read transaction, so call it only when no transaction is attached to
        // the test thread; a nested start is refused.
        return ob.executeRead("label", () -> shelf().label());
    }

    private Future<Void> writeInBackground(String name, String label) {
        return pool.submit(() -> {
            // With a null label the writer appends "+" and its name to the current label, so the
            // result records the order of the writes. For example, "first" followed by second
            // gives "first+second". A non-null label replaces the old one.
            ob.executeWrite(name, () -> shelf().label(label == null ? shelf().label() + "+" + name : label));
            return null;
        });
    }

    @Test
    void aSecondWriterWaitsForTheFirst() throws Exception {
        ManagedTxn first = ob.startWriteTxn("first");
        shelf().label("first");
        Future<Void> second = writeInBackground("second", null);
        // Waiting until the second writer is listed as pending means the isDone check tests the
        // queue, not a race with the submit.
        awaitPending(ob, "second");
        assertFalse(second.isDone());
        // Committing frees the slot. The queued writer then reads "first" and stores
        // "first+second".
        first.commit();
        second.get(30, SECONDS);
        assertEquals("first+second", label());
    }

    @Test
    void cancelTransactionStopsARunningAndAPendingWriter() throws Exception {
        // The test thread waits on this latch until busy has changed the label inside its
        // transaction. Busy is therefore running, not pending, when the second writer is queued.
        CountDownLatch running = new CountDownLatch(1);
        Future<Void> busy = pool.submit(() -> {
            ob.executeWrite("busy", () -> {
                shelf().label("busy");
                running.countDown();
                // The loop has no exit of its own. checkCanceled is the only way out, so busy can
                // end only by being canceled.
                while (true) {
                    WriteTxn.current().checkCanceled();
                    Thread.onSpinWait();
                }
            });
            return null;
        });
        assertTrue(running.await(30, SECONDS));
        Future<Void> waiting = writeInBackground("waiting", "waiting");
        long waitingId = awaitPending(ob, "waiting");
        // the waiting writer gives up at once, not when the busy one ends
        assertTrue(ob.management().cancelTransaction(waitingId, "stop waiting"));
        ExecutionException e = assertThrows(ExecutionException.class, () -> waiting.get(30, SECONDS));
        assertInstanceOf(TxnCanceledException.class, e.getCause());
        // Canceling the pending writer left the running one spinning.
        assertFalse(busy.isDone());

        // Busy's identifier is found by name among the running transactions in the statistics.
        long busyId = ob.readStatistics(s -> s.runningTransactions().firstMatchOrNull(d -> d.name.equals("busy")).identifier);
        assertTrue(ob.management().cancelTransaction(busyId, "stop busy"));
        e = assertThrows(ExecutionException.class, () -> busy.get(30, SECONDS));
        // A running action that is canceled surfaces wrapped: the ObjectbaseAccessException
        // carries the TxnCanceledException thrown by checkCanceled. The pending writer got that
        // exception directly.
        assertInstanceOf(ObjectbaseAccessException.class, e.getCause());
        assertInstanceOf(TxnCanceledException.class, e.getCause().getCause());
        assertEquals("txn 'busy' canceled", e.getCause().getCause().getMessage());
        // Busy's label change was rolled back.
        assertEquals("a", label());
        // A second cancel of a transaction that has already ended returns false rather than
        // throwing.
        assertFalse(ob.management().cancelTransaction(busyId, "gone"));
    }

    @Test
    void channelTransactionsCannotBeCanceled() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // Opening the channel starts a CHANNEL_READ transaction for the snapshot. StallingTunnel
        // keeps it running by blocking writes after its first flush.
        DatabaseWriteChannel channel = ob.writeDatabaseChannel(new StallingTunnel(release), WriteChannelOptions.of());
        try {
            // the snapshot transaction runs until the tunnel takes the snapshot
            TransactionDetails snapshot = ob.readStatistics(s -> s.runningTransactions().firstMatchOrNull(d -> d.type == TransactionType.CHANNEL_READ));
            IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                    () -> ob.management().cancelTransaction(snapshot.identifier, "stop"));
            assertEquals("cancelTransaction() cannot be called for channel transactions, transaction identifier: " + snapshot.identifier,
                    e.getMessage());
        } finally {
            // Release comes before close. Otherwise each write after the flush waits up to 60 s
            // and then throws "never released", which would fail the isWriteError check.
            release.countDown();
            channel.close(true);
        }
        assertFalse(channel.isWriteError());
    }

    /** Takes bytes up to its first flush (the snapshot header), then stalls until released. */
    private static final class StallingTunnel implements WParticleTunnel {
        private final CountDownLatch release;
        /**
         * Volatile, so a flush made on one thread is seen by a write on another.
         */
        private volatile boolean flushed;

        StallingTunnel(CountDownLatch release) {
            this.release = release;
        }

        @Override
        public void write(byte[] bytes, int offset, int length) throws IOException {
            try {
                // Before the first flush, writes return at once and the bytes are dropped. After
                // it, a write waits up to 60 s for the release and then fails. Once the latch is
                // at zero, await returns immediately, so later writes pass.
                if (flushed && !release.await(60, SECONDS)) {
                    throw new IOException("never released");
                }
            } catch (InterruptedException e) {
                // Interruption is reported as an IOException because write declares no other
                // checked exception.
                throw new IOException(e);
            }
        }

        @Override
        public void flush() {
            flushed = true;
        }

        @Override
        public void close() {
        }

        @Override
        public String debugInfo() {
            return "stalling tunnel";
        }
    }

    /** The only test that waits the planner's full minute. */
    @Test
    void aWaitingWriterTimesOutAfterSixtySeconds() throws Exception {
        // The first transaction stays open until after the timeout, so the second writer can only
        // wait.
        ManagedTxn first = ob.startWriteTxn("first");
        long start = System.nanoTime();
        Future<Void> second = writeInBackground("second", "second");
        // The 120 s bound leaves room beyond the 60 s the writer is expected to wait.
        ExecutionException e = assertThrows(ExecutionException.class, () -> second.get(120, SECONDS));
        assertTrue(System.nanoTime() - start >= SECONDS.toNanos(60));
        assertInstanceOf(ObjectbaseTimeoutException.class, e.getCause());
        // The message is matched literally, including the two spaces after "Txn:".
        assertTrue(e.getCause().getMessage().startsWith("Objectbase: " + ob.uuid() + ", Txn:  second, Txn ID: "), e.getCause().getMessage());
        // The writer that timed out is no longer listed as pending.
        assertEquals(0, ob.<Integer>readStatistics(s -> s.pendingTransactions().size()));
        first.commit();
        // The second writer never wrote, so third appends to "a" and gives "a+third".
        writeInBackground("third", null).get(30, SECONDS);
        assertEquals("a+third", label());
    }
}
