package com.calnolio.objectbase.locking;

import com.calnolio.base.superjava.EnhancedBySuperJava;

import org.jetbrains.annotations.NotNull;

/**
 * An objectbase resource that can be locked via the {@link LockManager}.<br>
 * A {@link Lockable} has to fully implement {@link #equals(Object)} and {@link #hashCode()}.<br>
 * The actual locking methods and logic can be found at:
 * {@link LockManager#lock(Lockable, LockOwner)} {@link LockManager#unlock(Lockable, LockOwner)}
 */
@EnhancedBySuperJava
public interface Lockable {

	/**
	 * Creates a lock exception object for this {@link Lockable}, presumably containing message
	 * and information about the lock state.
	 */
	@NotNull
	LockingException createLockingException(@NotNull LockOwner currentOwner);

	/**
	 * Creates a lock exception object for this {@link Lockable}.
	 *
	 * @param blockedByDependent if true, then the current reference is blocked by a dependent object
	 * @see #createLockingException(LockOwner)
	 */
	@NotNull
	default LockingException createLockingException(@NotNull LockOwner currentOwner, boolean blockedByDependent) {
		// Without blockedByDependent the base exception is returned unchanged. With it, the
		// message is prefixed and the base exception is kept as the cause.
		LockingException lockingException = createLockingException(currentOwner);

		if (blockedByDependent) {
			lockingException = new LockingException(
					String.format("The current object is blocked by a dependent object.\nReason: %s",
							lockingException.getMessage()), lockingException);
		}

		return lockingException;
	}

	/**
	 * Lockables are map keys (see getLocksByClass), so equals and hashCode must stay consistent
	 * with each other.
	 */
	@Override
	boolean equals(Object o);

	@Override
	int hashCode();

}
