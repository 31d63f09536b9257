package com.calnolio.objectbase.txn;

import com.calnolio.base.superjava.EnhancedBySuperJava;

import org.jetbrains.annotations.NotNull;

/**
 * Use this RuntimeException to cancel any started Txn.
 * <strong>Beware:</strong> Only use these RuntimeException if the Objectbase canceled is
 * intended. For example: Use it if a user clicks a cancel button of a UI Txn.
 * Do <strong>NOT</strong> use it to cancel a Txn via some internal override.
 * <code>
 * objectbase.management().cancelTransaction(txn.identifier(), reason);
 * </code>
 * is the correct way for those cases.
 */
@EnhancedBySuperJava
public final class TxnCanceledException extends RuntimeException {
	/**
	 * Unchecked, so cancelling code needs no throws clause to propagate it.
	 */
	public TxnCanceledException(@NotNull String message) {
		super(message);
	}
}
