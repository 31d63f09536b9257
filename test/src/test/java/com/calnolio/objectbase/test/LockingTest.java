/*
 * Locks one stored book in a transient objectbase through its LockManager and checks how owners
 * interact. Exclusive owners are distinct objects even with equal names, identifier owners with
 * equal values count as one, and shared owners may lock together. A lock whose key timeout is 0 no
 * longer holds. While a lock holds, a write without the owner that changes the book fails, and a
 * write passing the owner goes through.
 */
package com.calnolio.objectbase.test;

import com.calnolio.objectbase.Objectbase;
import com.calnolio.objectbase.ObjectbaseAccessException;
import com.calnolio.objectbase.Objectbases;
import com.calnolio.objectbase.locking.LockManager;
import com.calnolio.objectbase.locking.LockOwner;
import com.calnolio.objectbase.locking.LockingException;
import com.calnolio.objectbase.test.model.Book;
import com.calnolio.objectbase.test.model.Shelf;
import com.calnolio.objectbase.txn.ObjectbaseAccess.DoNotCloneResult;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 9: locking a stored book for an owner. */
class LockingTest {

    private Objectbase ob;
    /**
     * Taken from the objectbase in setup and used by every test for lock and unlock calls.
     */
    private LockManager locks;
    /** The stored instance (not a copy), since locks are kept per lockable. */
    private Book book;

    @BeforeEach
    void open() throws Exception {
        ob = Objectbases.createTransient();
        locks = ob.lockManager();
        ob.executeWrite("init", () -> {
            Shelf shelf = new Shelf("s");
            shelf.books().inject(new Book("t"));
            ob.addRoot(1, shelf);
        });
        // DoNotCloneResult hands back the stored book itself, so lock calls and later book.title()
        // calls all refer to that instance.
        book = ob.executeRead("book", DoNotCloneResult.of(() -> ob.<Shelf>getRoot(1).books().get(0)));
    }

    @AfterEach
    void close() throws Exception {
        ob.close();
    }

    private String title() throws Exception {
        // Reads the title inside a read transaction, since stored objects are accessed only within
        // transactions.
        return ob.executeRead("title", () -> book.title());
    }

    /** Asserts that a plain write changing the book fails on the lock and leaves the title. */
    private void assertPlainWriteRefused(String lockedBy) throws Exception {
        String before = title();
        // The refusal is wrapped twice: ObjectbaseAccessException, then IllegalStateException,
        // then LockingException with the message "locked by " followed by the owner's name.
        ObjectbaseAccessException e = assertThrows(ObjectbaseAccessException.class,
                () -> ob.executeWrite("plain", () -> book.title("plain")));
        assertInstanceOf(IllegalStateException.class, e.getCause());
        assertInstanceOf(LockingException.class, e.getCause().getCause());
        assertEquals("locked by " + lockedBy, e.getCause().getCause().getMessage());
        assertEquals(before, title());
    }

    @Test
    void onlyTheOwnerChangesALockedBook() throws Exception {
        LockOwner owner = LockOwner.createExclusiveLockOwner("A");
        locks.lock(book, owner);
        assertPlainWriteRefused("A");
        // Passing the owner to executeWrite lets the write change the locked book.
        ob.executeWrite("owner", owner, () -> book.title("by owner"));
        assertEquals("by owner", title());
        // A parallel action built with the owner is let through in the same way.
        Objectbase.parallelActionBuilder().addWrite(ob, "owner in parallel", owner, () -> book.title("in parallel")).executeInParallel();
        assertEquals("in parallel", title());
        // objects that aren't lockable stay writable
        ob.executeWrite("shelf", () -> ob.<Shelf>getRoot(1).label("changed"));
        locks.unlock(book, owner);
        ob.executeWrite("plain", () -> book.title("plain"));
        assertEquals("plain", title());
    }

    @Test
    void anExclusiveLockKeepsOtherOwnersOut() throws Exception {
        LockOwner a = LockOwner.createExclusiveLockOwner("A");
        locks.lock(book, a);
        // Locking again with the same owner object succeeds. A new exclusive owner also named "A"
        // is refused, so exclusive owners with equal names are not the same owner.
        locks.lock(book, a);
        LockingException e = assertThrows(LockingException.class, () -> locks.lock(book, LockOwner.createExclusiveLockOwner("A")));
        assertEquals("locked by A", e.getMessage());
        assertThrows(LockingException.class, () -> locks.lock(book, LockOwner.createSharedLockOwner("S")));
        // Unlocking with that other "A" releases nothing: a still holds the lock.
        locks.unlock(book, LockOwner.createExclusiveLockOwner("A"));
        assertTrue(locks.holdsLock(book, a));
        // The count is 1 although a locked the book twice.
        assertEquals(1, locks.getLockedObjectCount(a));
        locks.unlockAll(a);
        assertFalse(locks.isLockHeld(book));

        // identifier owners are equal by value
        locks.lock(book, LockOwner.createIdentifierLockOwner("I", "1"));
        // A resource owner with the same two values is accepted after the identifier owner. One
        // unlock by a new identifier owner ("I", "1") then leaves no lock held, while "2" is
        // refused.
        locks.lock(book, LockOwner.createResourceLockOwner("I", "1"));
        assertThrows(LockingException.class, () -> locks.lock(book, LockOwner.createIdentifierLockOwner("I", "2")));
        locks.unlock(book, LockOwner.createIdentifierLockOwner("I", "1"));
        assertFalse(locks.isLockHeld(book));
    }

    @Test
    void sharedOwnersLockTogetherAndStillKeepWritersOut() throws Exception {
        LockOwner s1 = LockOwner.createSharedLockOwner("S1");
        LockOwner s2 = LockOwner.createSharedIdentifierLockOwner("S2", "2");
        locks.lock(book, s1);
        // Both shared owners hold the lock at the same time, and an exclusive owner is still
        // refused.
        locks.lock(book, s2);
        assertTrue(locks.holdsLock(book, s1) && locks.holdsLock(book, s2));
        LockOwner exclusive = LockOwner.createExclusiveLockOwner("X");
        assertThrows(LockingException.class, () -> locks.lock(book, exclusive));
        // The shown outcomes of checkLockedByOtherOwner are as follows. With true, the exclusive
        // owner passes while the shared owners hold the lock. With false, s1 is refused while s2
        // also holds it.
        locks.checkLockedByOtherOwner(book, exclusive, true);
        assertThrows(LockingException.class, () -> locks.checkLockedByOtherOwner(book, s1, false));
        // The plain write is refused with S1, the first owner to lock, named in the message.
        assertPlainWriteRefused("S1");
        locks.unlock(book, s1);
        // With s2 still holding, the exclusive owner is refused. Once s2 also unlocks, the
        // exclusive owner can lock.
        assertThrows(LockingException.class, () -> locks.lock(book, exclusive));
        locks.unlock(book, s2);
        locks.lock(book, exclusive);
        // Once the exclusive owner holds the lock, the check for s1 with true is refused.
        assertThrows(LockingException.class, () -> locks.checkLockedByOtherOwner(book, s1, true));
    }

    @Test
    void aLockPastItsKeyTimeoutNoLongerHolds() throws Exception {
        LockOwner a = LockOwner.createExclusiveLockOwner("A");
        // A key timeout of 0 makes a's lock lapse at once. The lock is not held, yet getLockOwner
        // still returns a.
        locks.updateLockKeyTimeout(a, 0);
        locks.lock(book, a);
        assertFalse(locks.isLockHeld(book));
        assertEquals(a, locks.getLockOwner(book));
        // Because the lock has lapsed, a plain write changes the book.
        ob.executeWrite("plain", () -> book.title("plain"));
        LockOwner b = LockOwner.createExclusiveLockOwner("B");
        // Another owner can take the lapsed lock, and plain writes are refused again, now naming
        // B.
        locks.lock(book, b);
        assertTrue(locks.holdsLock(book, b));
        assertPlainWriteRefused("B");
    }
}
