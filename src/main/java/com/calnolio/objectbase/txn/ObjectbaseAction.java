package com.calnolio.objectbase.txn;

import com.calnolio.base.superjava.EnhancedBySuperJava;

/**
 * Interface for code to run in a {@link ManagedTxn}.
 */
@EnhancedBySuperJava
public interface ObjectbaseAction extends ObjectbaseOperation {

	/**
	 * Operation that is performed on the Objectbase.
	 *
	 * @throws Exception
	 */
	void execute() throws Exception;

}
