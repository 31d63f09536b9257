/*
 * Declares read-only statistics of an objectbase. Counters are RInt and RLong values, transaction
 * details are RList entries, and timestamps are LocalDateTimeInMillis. It also offers a conversion
 * to a beamable form.
 */
package com.calnolio.objectbase;

import com.calnolio.base.collection.list.RList;
import com.calnolio.base.collection.solo.RInt;
import com.calnolio.base.collection.solo.RLong;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.base.time.LocalDateTimeInMillis;
import com.calnolio.file.DirectoryPath;

import java.util.Optional;

import org.jetbrains.annotations.NotNull;

@EnhancedBySuperJava
public interface ObjectbaseStatistics {

  @NotNull RInt revisionStackSize();

  @NotNull RInt concurrentReadTransactions();

  @NotNull RLong transactionRuntime();

  /**
   * Running and pending transactions are reported in the same TransactionDetails form, so callers
   * can treat both lists alike.
   */
  @NotNull RList<TransactionDetails> runningTransactions();

  @NotNull RList<TransactionDetails> pendingTransactions();

  @NotNull LocalDateTimeInMillis startTime();

  @NotNull RLong lastUpdateTimeInEpochMillis();

  @NotNull LocalDateTimeInMillis lastUpdateTime();

  @NotNull RLong lastTransactionTimeInEpochMillis();

  @NotNull LocalDateTimeInMillis lastTransactionTime();

  /**
   * The result is an Optional, so callers must handle the case where no directory path is
   * reported.
   */
  @NotNull Optional<DirectoryPath> directoryPath();

  /**
   * Returns the suggested maximum for the number of transactions to keep in memory.
   *
   * @return the stack depth limit
   */
  int stackDepthLimit();

  RList<String> beamStack();

  /**
   * Returns these same statistics as a BeamableObjectbaseStatistics.
   */
  @NotNull BeamableObjectbaseStatistics asBeamable();
}
