/*
 * Answers statistics queries for one objectbase. Transaction counts, runtime and lists are
 * computed on each call from the objectbase's running and pending transactions. The times and the
 * beam stack are fields pushed in through the package-private setters; they are volatile, so
 * readers see the latest value without a lock. asBeamable gathers every value into one
 * BeamableObjectbaseStatistics, and because each getter reads separately, the values need not all
 * come from the same instant.
 */
package com.calnolio.objectbase._internal;

import com.calnolio.base.collection.list.IList;
import com.calnolio.base.collection.list.RList;
import com.calnolio.base.collection.solo.IInt;
import com.calnolio.base.collection.solo.ILong;
import com.calnolio.base.collection.solo.RInt;
import com.calnolio.base.collection.solo.RLong;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.base.time.InstantInMillis;
import com.calnolio.base.time.LocalDateTimeInMillis;
import com.calnolio.file.DirectoryPath;
import com.calnolio.objectbase.BeamableObjectbaseStatistics;
import com.calnolio.objectbase.ObjectbaseStatistics;
import com.calnolio.objectbase.ObjectbaseStates.TxnState;
import com.calnolio.objectbase.TransactionDetails;
import com.calnolio.objectbase.txn._internal.AbstractTxn;
import com.calnolio.objectbase.txn._internal.WriteTxnImpl;

import java.util.Optional;

import org.jetbrains.annotations.NotNull;

/**
 * The statistics of one objectbase. The transaction values are read from the objectbase when
 * asked for; the times are set by the objectbase. The setters take no lock, because they are
 * called while a committing transaction holds the data lock.
 */
@EnhancedBySuperJava
final class ObjectbaseStatisticsImpl implements ObjectbaseStatistics {

    private final AbstractObjectbase objectbase;
    /**
     * Only stored and reported here.
     */
    private final int stackDepthLimit;
    /**
     * Taken once at construction; both last-times equal it until their setters run.
     */
    private final long startTime = System.currentTimeMillis();
    private volatile long lastUpdateTime = startTime;
    private volatile long lastTransactionTime = startTime;
    /**
     * Starts empty and is replaced as a whole by setBeamStack; it is not modified in place here.
     */
    @NotNull
    private volatile IList<String> beamStack = IList.of();

    ObjectbaseStatisticsImpl(@NotNull final AbstractObjectbase objectbase, final int stackDepthLimit) {
        this.objectbase = objectbase;
        this.stackDepthLimit = stackDepthLimit;
    }

    void setLastUpdateTime(final long epochMillis) {
        lastUpdateTime = epochMillis;
    }

    void setLastTransactionTime(final long epochMillis) {
        lastTransactionTime = epochMillis;
    }

    void setBeamStack(@NotNull final IList<String> stack) {
        beamStack = stack;
    }

    @Override
    public @NotNull RInt revisionStackSize() {
        return IInt.of(objectbase.revisionStackSize());
    }

    @Override
    public @NotNull RInt concurrentReadTransactions() {
        // Counts transactions that are not WriteTxnImpl instances and are running or suspended.
        return IInt.of(objectbase.runningTransactions()
            .filter(txn -> !(txn instanceof WriteTxnImpl) && isStarted(txn)).size());
    }

    /**
     * How long the oldest running transaction has been running, in milliseconds.
     */
    @Override
    public @NotNull RLong transactionRuntime() {
        // Example: a start timestamp 2,500,000,000 below now gives 2500, because integer division
        // truncates. With no started transaction the result stays 0.
        final long now = System.nanoTime();
        long runtime = 0;
        for (final AbstractTxn<?> txn : objectbase.runningTransactions()) {
            if (isStarted(txn)) {
                runtime = Math.max(runtime, (now - txn.getStartTimestamp()) / 1_000_000);
            }
        }
        return ILong.of(runtime);
    }

    @Override
    public @NotNull RList<TransactionDetails> runningTransactions() {
        // Each call builds new TransactionDetails from the current transactions.
        return IList.ofAll(objectbase.runningTransactions().map(TransactionDetails::new));
    }

    @Override
    public @NotNull RList<TransactionDetails> pendingTransactions() {
        return IList.ofAll(objectbase.pendingTransactions().map(TransactionDetails::new));
    }

    @Override
    public @NotNull LocalDateTimeInMillis startTime() {
        // Converted from epoch milliseconds on each call.
        return toDate(startTime);
    }

    @Override
    public @NotNull RLong lastUpdateTimeInEpochMillis() {
        return ILong.of(lastUpdateTime);
    }

    @Override
    public @NotNull LocalDateTimeInMillis lastUpdateTime() {
        return toDate(lastUpdateTime);
    }

    @Override
    public @NotNull RLong lastTransactionTimeInEpochMillis() {
        return ILong.of(lastTransactionTime);
    }

    @Override
    public @NotNull LocalDateTimeInMillis lastTransactionTime() {
        return toDate(lastTransactionTime);
    }

    @Override
    public @NotNull Optional<DirectoryPath> directoryPath() {
        return objectbase.getOwnedDirectory();
    }

    @Override
    public int stackDepthLimit() {
        return stackDepthLimit;
    }

    @Override
    public RList<String> beamStack() {
        // Returned as stored; no copy is made here.
        return beamStack;
    }

    @Override
    public @NotNull BeamableObjectbaseStatistics asBeamable() {
        // The running and pending lists are copied again with IList.ofAll, and directoryPath
        // becomes null when it is absent.
        return new BeamableObjectbaseStatistics(
            revisionStackSize().get(),
            concurrentReadTransactions().get(),
            transactionRuntime().get(),
            IList.ofAll(runningTransactions()),
            IList.ofAll(pendingTransactions()),
            startTime(),
            lastUpdateTime(),
            lastTransactionTime(),
            directoryPath().orElse(null),
            beamStack,
            stackDepthLimit);
    }

    private static boolean isStarted(@NotNull final AbstractTxn<?> txn) {
        // Every TxnState other than RUNNING and SUSPENDED counts as not started.
        return txn.getTxnState() == TxnState.RUNNING || txn.getTxnState() == TxnState.SUSPENDED;
    }

    @NotNull
    private static LocalDateTimeInMillis toDate(final long epochMillis) {
        return InstantInMillis.of(epochMillis).toLocalDateTimeInMillis();
    }
}
