package com.calnolio.objectbase.locking;

import com.calnolio.base.collection.map.RMap;
import com.calnolio.base.superjava.EnhancedBySuperJava;

import java.util.OptionalLong;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * In-memory representation of the current state of Objectbase locks.<br>
 * The {@link LockManager} interface defines all required methods to inspect and modify lock state.
 * <p>
 * A lock can be active or inactive.<br>
 * If a {@link LockOwner} acquires a lock, it becomes active and a timer with the configured lock key timeout starts.
 * If a lock is not released before the timer elapsed, (meaning a {@link LockOwner} did not call {@link #lock(Lockable, LockOwner)} again),
 * the lock becomes inactive and can be modified. 
 */
@EnhancedBySuperJava
public interface LockManager {

	/**
	 * Acquires the lock for owner, or keeps it active when owner already holds it. Calling it
	 * again before the lock key timeout elapses stops the lock from becoming inactive.
	 */
	void lock(@NotNull Lockable lockable, @NotNull LockOwner owner) throws LockingException;

	/**
	 * Checks if a lock is not held by another lock owner or has only a shared (read) lock held by owner.
	 *
	 * @param lockable the {@link Lockable} to check the lock status
	 * @param owner the {@link LockOwner} to check
	 * @param allowSharedLock if shared locks are allowed
	 * @throws LockingException if the lock is held by another lock owner
	 */
	void checkLockedByOtherOwner(@NotNull Lockable lockable, @Nullable LockOwner owner, boolean allowSharedLock) throws LockingException;

	void unlock(@NotNull Lockable lockable, @NotNull LockOwner owner);

	void unlockAll(@NotNull LockOwner owner);

	int getLockedObjectCount(@NotNull LockOwner owner);
	
	/**
	 * T is chosen by the caller and is not checked against lockableClass, so a mismatched T only
	 * fails when the keys are read.
	 */
	@NotNull
	<T extends Lockable> RMap<T, LockOwner> getLocksByClass(@NotNull Class<?> lockableClass);

	/**
	 * Returns the {@link LockOwner} that has a lock, active or inactive, on the given {@link Lockable}.
	 * The {@link LockOwner} can not be used to determine if the lock is active, the method only check the
	 * current owner. To check if a lockable is locked, {@link #isLockHeld(Lockable)} should be used.
	 * @param lockable lock to check
	 * @return the {@link LockOwner} with the lock, even an inactive one, <code>null</code> if there is no lock
	 */
	@Nullable
	LockOwner getLockOwner(@NotNull Lockable lockable);

	/**
	 * Checks if a lock is held by a given owner.
	 *
	 * @param lockable lock to check
	 * @param owner owner that should have the lock
	 * @return <code>true</code> if a lock is held, otherwise <code>false</code>
	 */
	boolean holdsLock(@NotNull Lockable lockable, @NotNull LockOwner owner);

	/**
	 * Checks if a lock is held.
	 * <p><b>Attention:</b> this check is the only way to check if a lockable is locked.
	 * @param lockable lock to check
	 * @return <code>true</code> if a lock is held, otherwise <code>false</code>
	 */
	default boolean isLockHeld(@NotNull Lockable lockable) {
		// Held means only that getLockOwner returns non-null, so implementations must return null
		// once a lock is no longer held, or override this method.
		return getLockOwner(lockable) != null;
	}

	int getLockableCountOfLockOwner(@NotNull LockOwner lockOwner, @NotNull Lockable lockableClass);

	/**
	 * Returns a map of all active {@link LockOwner} and their realm-wide keepAlive timeout, if it exists.
	 *
	 * @return {@link LockOwner} map
	 */
	@NotNull
	RMap<LockOwner, Long> getLockKeyTimeoutMap();

	/**
	 * Updates the keepAlive timeout for a {@link LockOwner}.<br>
	 * If an existing entry for the owner already exists, the {@link LockOwner} will not be overwritten
	 * but the timeout.<br>
	 * A negative timeoutValue will remove the entry, or do nothing if it does not.
	 * <p><strong>Attention:</strong> This method should <strong>not</strong> be called manually.
	 * {@link #getLockKeyTimeoutMap()} exists to ensure consistency. As the timeout is cached,
	 * the values may not be up-to-date in all instances.
	 * Use {@link #lock(Lockable, LockOwner)} instead to set a timeout for an owner.</p>
	 *
	 * @param lockOwner to adjust the timeout
	 * @param millis    timeout in milliseconds, a negative value will remove the entry
	 */
	void updateLockKeyTimeout(@NotNull LockOwner lockOwner, long millis);

	/**
	 * Empty when owner has no timeout entry, for example after a negative value passed to
	 * updateLockKeyTimeout removed it.
	 */
	OptionalLong getLockKeyTimeout(@NotNull LockOwner lockOwner);

	/**
	 * Listeners may be called from several threads at once, as LockListener states.
	 */
	void addLockListener(@NotNull LockListener listener);
	
	void removeLockListener(@NotNull LockListener listener);

}
