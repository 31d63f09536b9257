/*
 * Keeps the locks of one objectbase in memory: for each lockable, a list of lock entries in
 * locking order, plus a timeout per owner that decides whether an entry still counts. lock first
 * drops the inactive entries of other owners and refreshes the owner's own entry if it has one.
 * Otherwise it adds an entry only when neither the new owner nor any remaining holder is
 * exclusive, and it notifies listeners after leaving the monitor. The query methods do not prune;
 * they filter with isActive at call time, so an expired lock stays in the map until it is unlocked
 * or another owner locks the same lockable.
 */
package com.calnolio.objectbase._internal;

import com.calnolio.base.collection.map.IMapBuilder;
import com.calnolio.base.collection.map.RMap;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.objectbase.locking.LockListener;
import com.calnolio.objectbase.locking.LockManager;
import com.calnolio.objectbase.locking.LockOwner;
import com.calnolio.objectbase.locking.Lockable;
import com.calnolio.objectbase.locking.LockingException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The in-memory {@link LockManager} of one objectbase. A lockable is locked by one exclusive owner
 * or by any number of shared owners. A lock of an owner with a lock key timeout becomes inactive
 * once that time has passed since it was last locked; an inactive lock no longer blocks anybody and
 * may be taken over. Locks of owners without a timeout stay active until they are unlocked.
 */
@EnhancedBySuperJava
final class DefaultLockManager implements LockManager {

    /** Guarded by this; the locks of each lockable, oldest first, never an empty list. */
    private final Map<Lockable, List<Lock>> locks = new HashMap<>();
    /** Guarded by this. */
    private final Map<LockOwner, Long> lockKeyTimeouts = new HashMap<>();
    /**
     * Copy-on-write, so lock can notify listeners without holding the monitor, and additions or
     * removals during a notification do not disturb the iteration.
     */
    private final CopyOnWriteArrayList<LockListener> listeners = new CopyOnWriteArrayList<>();

    @EnhancedBySuperJava
    private static final class Lock {
        private final LockOwner owner;
        /**
         * Set again on each re-lock; isActive measures the timeout from this value, and it is read
         * and written only under the manager's monitor.
         */
        private long lockedAtMillis;

        private Lock(@NotNull final LockOwner owner) {
            this.owner = owner;
            this.lockedAtMillis = System.currentTimeMillis();
        }
    }

    @Override
    public void lock(@NotNull final Lockable lockable, @NotNull final LockOwner owner) throws LockingException {
        synchronized (this) {
            // If the list is empty, the loops below neither return nor throw, so the new entry is
            // always added and the stored list does not stay empty.
            final List<Lock> held = locks.computeIfAbsent(lockable, l -> new ArrayList<>());
            // Expired locks of other owners are discarded so they neither block nor count as
            // holders; the owner's own entry is kept even when expired, so locking again
            // reactivates it below.
            held.removeIf(lock -> !lock.owner.equals(owner) && !isActive(lock));
            for (final Lock lock : held) {
                if (lock.owner.equals(owner)) {
                    // locking again keeps the lock active
                    lock.lockedAtMillis = System.currentTimeMillis();
                    return;
                }
            }
            // Two non-exclusive owners may share a lockable; an exclusive newcomer fails against
            // any remaining holder, and anyone fails against an exclusive holder. The exception
            // names the first conflicting holder in list order.
            for (final Lock lock : held) {
                if (owner.isExclusive() || lock.owner.isExclusive()) {
                    throw lockable.createLockingException(lock.owner);
                }
            }
            held.add(new Lock(owner));
        }
        // Listeners run after the monitor is released and only when a new entry was added; a
        // re-lock returns early and a conflict throws, so neither of them notifies.
        for (final LockListener listener : listeners) {
            listener.newLockAcquired();
        }
    }

    @Override
    public void checkLockedByOtherOwner(@NotNull final Lockable lockable, @Nullable final LockOwner owner, final boolean allowSharedLock)
            throws LockingException {
        final LockOwner holder;
        synchronized (this) {
            // With allowSharedLock, only active exclusive locks of other owners conflict; without
            // it, any active lock of another owner does. A null owner makes every active holder
            // count as another owner, because equals returns false for null.
            holder = locks.getOrDefault(lockable, List.of()).stream()
                .filter(lock -> !lock.owner.equals(owner) && (lock.owner.isExclusive() || !allowSharedLock) && isActive(lock))
                .map(lock -> lock.owner).findFirst().orElse(null);
        }
        // The exception is created and thrown outside the monitor, after the holder has been
        // chosen.
        if (holder != null) {
            throw lockable.createLockingException(holder);
        }
    }

    @Override
    public synchronized void unlock(@NotNull final Lockable lockable, @NotNull final LockOwner owner) {
        final List<Lock> held = locks.get(lockable);
        // Removes the map entry once its last lock is gone, so the map keeps no empty list;
        // unlocking a lockable the owner does not hold changes nothing.
        if (held != null && held.removeIf(lock -> lock.owner.equals(owner)) && held.isEmpty()) {
            locks.remove(lockable);
        }
    }

    @Override
    public synchronized void unlockAll(@NotNull final LockOwner owner) {
        // removeIf on the values view drops the map entries whose list became empty; &&
        // short-circuits, so lists this owner had no lock in are kept.
        locks.values().removeIf(held -> held.removeIf(lock -> lock.owner.equals(owner)) && held.isEmpty());
    }

    @Override
    public synchronized int getLockedObjectCount(@NotNull final LockOwner owner) {
        // Only active locks count, because holdsLock checks isActive; holdsLock re-enters this
        // same monitor.
        return (int) locks.keySet().stream().filter(lockable -> holdsLock(lockable, owner)).count();
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized @NotNull <T extends Lockable> RMap<T, LockOwner> getLocksByClass(@NotNull final Class<?> lockableClass) {
        final IMapBuilder<T, LockOwner> result = IMapBuilder.of();
        locks.keySet().forEach(lockable -> {
            // Lockables whose locks have all expired are left out of the result.
            final LockOwner owner = activeOwner(lockable);
            if (lockableClass.isInstance(lockable) && owner != null) {
                result.inject((T) lockable, owner);
            }
        });
        return result.build();
    }

    /**
     * The owner of the (oldest) lock, whether it is still active or not; see {@link #isLockHeld(Lockable)}.
     */
    @Override
    public synchronized @Nullable LockOwner getLockOwner(@NotNull final Lockable lockable) {
        final List<Lock> held = locks.get(lockable);
        // get(0) cannot fail because a stored list is never empty, but that entry may already be
        // expired.
        return held != null ? held.get(0).owner : null;
    }

    @Override
    public synchronized boolean holdsLock(@NotNull final Lockable lockable, @NotNull final LockOwner owner) {
        return locks.getOrDefault(lockable, List.of()).stream().anyMatch(lock -> lock.owner.equals(owner) && isActive(lock));
    }

    @Override
    public boolean isLockHeld(@NotNull final Lockable lockable) {
        // Not synchronized itself; activeOwner takes the monitor.
        return activeOwner(lockable) != null;
    }

    /**
     * Counts the active locks of the owner on lockables of the same class as the given one.
     */
    @Override
    public synchronized int getLockableCountOfLockOwner(@NotNull final LockOwner lockOwner, @NotNull final Lockable lockableClass) {
        // Compares exact runtime classes, so an instance of a subclass does not match the given
        // lockable's class.
        return (int) locks.keySet().stream()
            .filter(lockable -> lockable.getClass() == lockableClass.getClass() && holdsLock(lockable, lockOwner)).count();
    }

    @Override
    public synchronized @NotNull RMap<LockOwner, Long> getLockKeyTimeoutMap() {
        final IMapBuilder<LockOwner, Long> result = IMapBuilder.of();
        // Copied into a new builder, so later timeout updates do not change the returned map.
        lockKeyTimeouts.forEach(result::inject);
        return result.build();
    }

    @Override
    public synchronized void updateLockKeyTimeout(@NotNull final LockOwner lockOwner, final long millis) {
        // A negative value removes the timeout, so that owner's locks stay active until they are
        // unlocked; 0 makes its locks inactive as soon as they are checked, since the elapsed time
        // must be below the timeout.
        if (millis < 0) {
            lockKeyTimeouts.remove(lockOwner);
        } else {
            lockKeyTimeouts.put(lockOwner, millis);
        }
    }

    @Override
    public synchronized OptionalLong getLockKeyTimeout(@NotNull final LockOwner lockOwner) {
        final Long timeout = lockKeyTimeouts.get(lockOwner);
        return timeout != null ? OptionalLong.of(timeout) : OptionalLong.empty();
    }

    @Override
    public void addLockListener(@NotNull final LockListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeLockListener(@NotNull final LockListener listener) {
        listeners.remove(listener);
    }

    /** The owner of the oldest active lock. */
    @Nullable
    private synchronized LockOwner activeOwner(@NotNull final Lockable lockable) {
        return locks.getOrDefault(lockable, List.of()).stream().filter(this::isActive).map(lock -> lock.owner).findFirst().orElse(null);
    }

    /** Guarded by this. */
    private boolean isActive(@NotNull final Lock lock) {
        final Long timeout = lockKeyTimeouts.get(lock.owner);
        // Example: with a timeout of 5000 and a lock taken at t=1000, the lock is active up to
        // t=5999 and inactive from t=6000.
        return timeout == null || System.currentTimeMillis() - lock.lockedAtMillis < timeout;
    }
}
