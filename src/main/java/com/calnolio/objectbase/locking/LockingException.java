package com.calnolio.objectbase.locking;

import com.calnolio.base.superjava.EnhancedBySuperJava;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Signals that a current resource can not be accessed because it is locked by another {@link LockOwner}
 */
@EnhancedBySuperJava
public final class LockingException extends Exception {
	/**
	 * Creates a new LockingException.
	 *
	 * @param message must not be null
	 */
	public LockingException(@NotNull String message) {
		super(message);
	}

	/**
	 * Package-private, so only the locking package can chain a cause, as the blocked-by-dependent
	 * wrapper in Lockable does.
	 */
	LockingException(@NotNull String message, @Nullable Throwable cause) {
		super(message, cause);
	}
}
