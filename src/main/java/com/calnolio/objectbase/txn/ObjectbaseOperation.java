package com.calnolio.objectbase.txn;

import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.objectbase.txn._internal.AbstractTxn;
import com.calnolio.objectbase.txn._internal.OperationExecutor;

/**
 * This interface is the base for special operations that need to be executed on a
 * {@link ManagedTxn}.
 */
@EnhancedBySuperJava
public interface ObjectbaseOperation {

	static boolean isInProgress() {
		return OperationExecutor.getNullableCurrent() != null;
	}

	static boolean isInProgressAndRunning() {
		// Short-circuit order matters: AbstractTxn.current() is only reached once
		// containsTransaction() is true.
		return isInProgress() && AbstractTxn.containsTransaction() && AbstractTxn.current().running();
	}

}
