package com.calnolio.objectbase.locking;

import com.calnolio.base.superjava.EnhancedBySuperJava;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A lock owner represents an entity that wants to acquire a lock on a {@link Lockable}.<br>
 * The {@link LockOwner} fully implements {@link #equals(Object)}.
 */
@EnhancedBySuperJava
public final class LockOwner {

	/**
	 * Creates a {@link LockOwner} that locks for a "real world" identifier.<br>
	 * Equals and hash methods consider every property.<br>
	 * <b>Use case:</b> Locking a single resource.
	 *
	 * @param name       that represents the feature which owner originates from
	 * @param identifier for which the owner wants to lock the resource
	 * @return {@link LockOwner}
	 */
	@NotNull
	public static LockOwner createIdentifierLockOwner(@NotNull String name, @Nullable String identifier) {
		// Builds the same kind of owner as createResourceLockOwner: exclusive, with an identifier
		// and no file lock. Both therefore compare equal for the same name and identifier.
		return new LockOwner(name, true, identifier, false);
	}

	/**
	 * Creates a {@link LockOwner} that locks for a "real world" identifier but is
	 * not an exclusive lock ("read-only").
	 * <b>Use case:</b> Locking a single resource.
	 *
	 * @param name       that represents the feature which owner originates from
	 * @param identifier for which the owner wants to lock the resource, may be <code>null</code>.
	 * @return {@link LockOwner}
	 */
	@NotNull
	public static LockOwner createSharedIdentifierLockOwner(@NotNull String name, @Nullable String identifier) {
		return new LockOwner(name, false, identifier, false);
	}

	/**
	 * Creates a {@link LockOwner} that locks a resource for exclusive usage.<br>
	 * Equals and hash methods consider every property.<br>
	 * <b>Use case:</b> Locking a whole subtree or objectbase.
	 *
	 * @param name that represents the feature which exclusive owner originates from
	 * @return {@link LockOwner}
	 */
	@NotNull
	public static LockOwner createExclusiveLockOwner(@NotNull String name) {
		// The identifier is null, so equality is by identity. Each call yields a distinct owner
		// even for the same name, and the instance must be kept to unlock later.
		return new LockOwner(name, true, null, false);
	}

	/**
	 * Creates a {@link LockOwner} that locks a resource for file based access.<br>
	 *
	 * @see #isFileLockOwner()
	 */
	@NotNull
	public static LockOwner createExclusiveFileLockOwner(@NotNull String name) {
		return new LockOwner(name, true, null, true);
	}

	/**
	 * For every resource request, a new {@link LockOwner} is created.<br>
	 * Equals and hash methods consider every property.<br>
	 * <b>Use case:</b> Locking is allowed for concurrent access.
	 * 
	 * @param name that represents the feature which resource owner originates from
	 * @param identifier the resource identifier to differentiate resources of same type 
	 * @return {@link LockOwner}
	 */
	@NotNull
	public static LockOwner createResourceLockOwner(@NotNull String name, @NotNull String identifier) {
		return new LockOwner(name, true, identifier, false);
	}

	/**
	 * Creates a lock that can be locked for concurrent access (shared) from multiple {@link LockOwner}.
	 * An exclusive lock won't be possible until all locks are released.
	 * <b>Use case:</b> Locking a single resource.
	 *
	 * @param name that represents the feature which owner originates from
	 * @return {@link LockOwner}
	 */
	@NotNull
	public static LockOwner createSharedLockOwner(@NotNull String name) {
		return new LockOwner(name, false, null, false);
	}

	private final boolean exclusive;

	@Nullable
	private final String identifier;

	private final boolean fileLock;

	private final String name;
	
	@Override
	public boolean equals(Object o) {
		// Owners without an identifier compare by identity only. fileLock is left out of the
		// comparison because every owner with an identifier is built with fileLock false.
		if (identifier == null) {
			return super.equals(o);
		} else if (this == o)
			return true;

		if (!(o instanceof LockOwner))
			return false;
		
		LockOwner that = (LockOwner) o;
		if (exclusive != that.exclusive)
			return false;
		else if (!identifier.equals(that.identifier))
			return false;
		
		return Objects.equals(name, that.name);
	}

	@Override
	public int hashCode() {
		// Must agree with equals: identity hash when there is no identifier. With exclusive=true,
		// identifier "a" (97) and name "n" (110): 1, then 31*1+97=128, then 31*128+110=4078.
		if (identifier != null) {
			int result = exclusive ? 1 : 0;
			result = 31 * result + identifier.hashCode();
			result = 31 * result + (name != null ? name.hashCode() : 0);
			return result;
		}
		else {
			return super.hashCode();
		}
	}

	@NotNull
	public String getName() {
		return name;
	}

	public boolean isFileLockOwner() {
		return fileLock;
	}

	public boolean isExclusive() {
		return exclusive;
	}

	@Nullable
	public String getIdentifier() {
		return identifier;
	}

	/**
	 * Private, so owners come only from the factories, which fix the allowed flag combinations.
	 */
	private LockOwner(@NotNull String name, boolean exclusive, @Nullable String identifier, boolean fileLock) {
		this.name = name;
		this.exclusive = exclusive;
		this.identifier = identifier;
		this.fileLock = fileLock;
	}
}
