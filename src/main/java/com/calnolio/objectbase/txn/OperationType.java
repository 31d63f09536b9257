package com.calnolio.objectbase.txn;

import com.calnolio.base.superjava.EnhancedBySuperJava;

/**
 * Kind of operation performed on an Objectbase.
 */
@EnhancedBySuperJava
public enum OperationType {

	/**
	 * Read the current state of an Objectbase.
	 *
	 * <p><em>Note:</em> Only read the data. If there is a need to do changes, please return an
	 * {@link ObjectbaseAction}.</p>
	 */
	READ,

	/**
	 * Get access to methods that are usually blocked during read, but do not change data. e.g. getPosition()
	 *
	 * <p><em>Note:</em> Only use this when an {@link ObjectbaseAction} is already running; do not attempt to do changes</p>
	 */
	UNBLOCKED_READ,

	/**
	 * Change the current state of a live Objectbase.<br>
	 * An {@link ObjectbaseAction} running in this OperationType will also fail for pushing Messages to the message queue!
	 *
	 * <p><em>Note:</em> If possible, use an {@link ObjectbaseAction} to be able to publish messages.</p>
	 * <p><em>Note:</em> This will not work for loading the data for example, because the transaction will not be committed and applied.</p>
	 *
	 * @see #DIRECT_WRITE
	 */
	WRITE,

	/**
	 * Changes the state of an Objectbase and directly commits to it.
	 *
	 * <p>
	 * <font color="red">This OperationType must be handled carefully and is mainly for changing the state of object databases
	 * before the Objectbase is fully set up.</font>
	 * In general <i>DIRECT_WRITE</i> will be only applied for an {@link ObjectbaseAction}.
	 * Derived objects are synchronized.
	 * </p>
	 *
	 * @see #WRITE
	 */
	DIRECT_WRITE

}
