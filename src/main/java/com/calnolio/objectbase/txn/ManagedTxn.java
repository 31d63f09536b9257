package com.calnolio.objectbase.txn;

import com.calnolio.base.scotty.underthehood.objectbase.Txn;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.objectbase.Objectbase;
import com.calnolio.objectbase.ObjectbaseException;
import com.calnolio.objectbase.ObjectbaseStates;

import org.jetbrains.annotations.NotNull;

/**
 * Common objectbase Txn base interface.
 */
@EnhancedBySuperJava
public interface ManagedTxn {

	@NotNull
	static ManagedTxn current() {
		// Unlike WriteTxn.current, the type is not checked first, so a Txn that is not a
		// ManagedTxn fails here with ClassCastException.
		return (ManagedTxn) Txn.current();
	}

	static boolean isTransactionAttached() {
		// Tests for an attached transaction without casting it and without requiring one to be
		// present.
		return Txn.currentOrNull() != null;
	}

	/**
	 * Commit the current transaction on an Objectbase.
	 * <strong>Beware:</strong> Make sure that a transaction is committed in any case.
	 * Use the try-with-resources in doRead(), doWrite().
	 * If this is not possible, a commit or rollback should be in a finally block.
	 *
	 * @throws ObjectbaseException if the commit or apply fails. This includes manual cancelation via {@link #abort()}.
	 * @throws InterruptedException  if the current thread is interrupted while a commit is waiting for a snapshot lock
	 */
	void commit() throws ObjectbaseException, InterruptedException;

	/**
	 * Rollback a transaction.<br>
	 * No changes to the Objectbase will be applied.
	 *
	 * @throws ObjectbaseException if the abort fails.
	 */
	void abort() throws ObjectbaseException;

	/**
	 * On the current thread, we want to start processing of the given
	 * transaction Txn.
	 */
	void attachToCurrentThread();

	/**
	 * On the current thread, we want to stop processing of the transaction Txn.
	 * 
	 * <p><em>Note:</em> the Txn does not have to be finished, i.e. all processing and changes to the Objectbase have to
	 * be complete or aborted!</p>
	 *
	 * @see #detachFromCurrentThread(long)
	 */
	default void detachFromCurrentThread() {
		// Delegates with a timeout of 0, so the detached transaction is never aborted for not being
		// reattached.
		detachFromCurrentThread(0);
	}

	/**
	 * On the current thread, detach from the current transaction like in {@link #detachFromCurrentThread()}.
	 * This method should only be called from code that knows why there can be some uncommitted changes in the
	 * transaction!
	 *
	 * @param timeoutMillis if positive, the transaction is canceled and aborted unless reattached within this many ms
	 */
	void detachFromCurrentThread(long timeoutMillis);

	@NotNull
	Objectbase objectbase();

	@NotNull
	ObjectbaseStates.TxnState getTxnState();

	long getCurrentRevisionID();

	/**
	 * @return id of the Txn. Is unique within a JVM.
	 */
	long identifier();

}
