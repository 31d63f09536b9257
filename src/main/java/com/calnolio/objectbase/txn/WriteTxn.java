package com.calnolio.objectbase.txn;

import com.calnolio.base.scotty.underthehood.objectbase.Txn;
import com.calnolio.base.sugar.Checks;
import com.calnolio.base.superjava.EnhancedBySuperJava;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@EnhancedBySuperJava
public interface WriteTxn extends ManagedTxn, Txn {

	@EnhancedBySuperJava
	enum ExecutionPriority {
		/**
		 * Declared from highest to lowest priority. getPriority may also return null.
		 */
		HIGH, NORMAL, LOW
	}

	@NotNull
	static WriteTxn current() {
		Txn txn = Txn.current();
		// Fails with a message naming the txn instead of a ClassCastException. instanceof is false
		// for null, so a missing txn also fails here.
		Checks.checkState(txn instanceof WriteTxn, "txn '%s' is not a WriteTxn", txn);
		return (WriteTxn) txn;
	}

	/**
	 * The execution priority defines the time when a Txn gets executed.<br>
	 * Priority HIGH -> LOW.
	 *
	 * @return priority of the running {@link WriteTxn}
	 */
	@Nullable
	ExecutionPriority getPriority();

	/**
	 * The name of the Txn is the same as the name of the thread
	 * that executes it.
	 *
	 * @return name of the running {@link WriteTxn}
	 */
	@NotNull
	String getName();

	/**
	 * @return id of the Txn. Is unique within a JVM.
	 */
	@Override
	long identifier();

}
