/*
 * Checks the objectbase statistics. The first test takes a beamable snapshot while one writer
 * holds the write slot and another waits behind it, then checks each transaction's details. It
 * also checks that the snapshot comes back equal after a round trip through an in-memory tunnel,
 * and that both lists are empty once the writes end. The second test shows that a detached older
 * read keeps a later write's revision on the revision stack until the read commits.
 */
package com.calnolio.objectbase.test;

import com.calnolio.base.io.ram.RamTunnels;
import com.calnolio.base.io.ram.WRamTunnel;
import com.calnolio.base.scotty.Scotty;
import com.calnolio.base.scotty.Transporter;
import com.calnolio.base.scotty.TransporterSettings;
import com.calnolio.objectbase.BeamableObjectbaseStatistics;
import com.calnolio.objectbase.Objectbase;
import com.calnolio.objectbase.ObjectbaseStatistics;
import com.calnolio.objectbase.Objectbases;
import com.calnolio.objectbase.TransactionDetails;
import com.calnolio.objectbase.TransactionDetails.TransactionType;
import com.calnolio.objectbase.test.model.Shelf;
import com.calnolio.objectbase.txn.ManagedTxn;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

/** Job 8: statistics of running and pending transactions. */
class StatisticsTest {

    @Test
    void runningAndPendingTransactionsWithTheirDetails() throws Exception {
        // The pool is shut down in the finally block even if the objectbase fails.
        ExecutorService pool = Executors.newCachedThreadPool();
        try (Objectbase ob = Objectbases.createTransient()) {
            ManagedTxn open = ob.startWriteTxn("open");
            Future<?> waiting = pool.submit(() -> {
                ob.executeWrite("waiting", () -> ob.addRoot(1, new Shelf("a")));
                return null;
            });
            long waitingId = Fixtures.awaitPending(ob, "waiting");
            // The assertions below read this snapshot after the commit, so it must still show the
            // state at the time of this call.
            BeamableObjectbaseStatistics stats = ob.readStatistics(ObjectbaseStatistics::asBeamable);
            open.commit();
            waiting.get(30, SECONDS);

            assertEquals(1, stats.runningTransactions.size());
            TransactionDetails running = stats.runningTransactions.get(0);
            assertEquals("open", running.name);
            assertEquals(open.identifier(), running.identifier);
            assertEquals(TransactionType.WRITE, running.type);
            assertNotNull(running.startTime);
            assertEquals(1, stats.pendingTransactions.size());
            TransactionDetails pending = stats.pendingTransactions.get(0);
            assertEquals(waitingId, pending.identifier);
            assertEquals(TransactionType.WRITE, pending.type);
            // A pending transaction has not started yet, so it has no start time.
            assertNull(pending.startTime);
            // a beamable value: it comes back equal from a tunnel
            WRamTunnel tunnel = RamTunnels.of();
            // The snapshot is written in binary to a RAM tunnel. It is then materialized from
            // tunnel.start() and compared with equals.
            try (Transporter transporter = Scotty.newTransporter(TransporterSettings.ofNewestVersion(TransporterSettings.Encoding.BINARY), tunnel)) {
                transporter.beamObjectGraph(stats);
            }
            assertEquals(stats, Scotty.newMaterializer(tunnel.start()).materializeObjectGraph(BeamableObjectbaseStatistics.class));
            // modifyStatistics is used here only to assert that both lists are empty once the open
            // and waiting writes have ended.
            ob.modifyStatistics(s -> assertEquals(0, s.runningTransactions().size() + s.pendingTransactions().size()));
        } finally {
            pool.shutdownNow();
        }
    }

    @Test
    void anOlderReadKeepsTheNewerRevisionOnTheStack() throws Exception {
        try (Objectbase ob = Objectbases.createTransient()) {
            ob.executeWrite("init", () -> ob.addRoot(1, new Shelf("a")));
            ManagedTxn read = ob.startReadTxn("older read");
            // Detaching frees the thread so the following executeWrite can start; a nested
            // transaction would be refused.
            read.detachFromCurrentThread();
            ob.executeWrite("newer", () -> ob.<Shelf>getRoot(1).count(1));
            // The newer revision stays on the stack while the older read is still running.
            assertEquals(1, ob.<Integer>readStatistics(s -> s.revisionStackSize().get()));
            assertEquals(1, ob.<Integer>readStatistics(s -> s.concurrentReadTransactions().get()));
            // The first running transaction reported is the detached older read.
            assertEquals(TransactionType.READ, ob.readStatistics(s -> s.runningTransactions().get(0).type));
            // The read is attached again before commit. Committing it empties both the stack and
            // the count of concurrent reads.
            read.attachToCurrentThread();
            read.commit();
            assertEquals(0, ob.<Integer>readStatistics(s -> s.revisionStackSize().get()));
            assertEquals(0, ob.<Integer>readStatistics(s -> s.concurrentReadTransactions().get()));
        }
    }
}
