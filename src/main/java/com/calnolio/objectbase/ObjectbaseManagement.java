package com.calnolio.objectbase;

import com.calnolio.base.superjava.EnhancedBySuperJava;

import org.jetbrains.annotations.NotNull;

/** Defines management operations for a database. */
@EnhancedBySuperJava
public interface ObjectbaseManagement {
  /**
   * Cancel the transaction with the given ID.
   *
   * @param transactionID the transaction to cancel
   * @param cancelledReason reason for cancelling.
   * @return the result of the cancel request.
   */
  boolean cancelTransaction(final long transactionID, final @NotNull String cancelledReason);
}
