package com.calnolio.objectbase.locking;

import com.calnolio.base.superjava.EnhancedBySuperJava;

/**
 * Interface for reacting to events inside a {@linkplain LockManager} implementation.<br>
 * <br>
 * A {@link LockListener} must be registered via {@link LockManager#addLockListener(LockListener)}
 * and deregistered via {@link LockManager#removeLockListener(LockListener)}.
 */
@EnhancedBySuperJava
public interface LockListener {

	/**
	 * @apiNote a {@link LockListener} implementation may get called concurrently by multiple threads
	 */
	void newLockAcquired();

}
