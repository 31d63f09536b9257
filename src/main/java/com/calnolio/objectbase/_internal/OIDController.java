/*
 * Keeps one OID counter, guarded by read and write locks that subclasses supply, and defines the
 * reserved OIDs 2 to 18 below its starting value of 40. Most of those reserved OIDs name shared
 * immutable singletons; 11 and 13 are held for structural objects. value() reads the counter under
 * the read lock. moveFromTo, reset and increaseTo change it under the write lock and return this,
 * so calls can be chained. moveFromTo and increaseTo throw ShouldNeverHappenException instead of
 * moving the counter backwards or from an unexpected starting point.
 */
package com.calnolio.objectbase._internal;

import com.calnolio.base.collection.list.IList;
import com.calnolio.base.sugar.ShouldNeverHappenException;
import com.calnolio.base.superjava.EnhancedBySuperJava;

import org.jetbrains.annotations.NotNull;

@EnhancedBySuperJava
public abstract class OIDController {

    /**
     * maximum reserved OID value
     */
    public static final int MAX_RESERVED = 40;


    /**
     * Base of the reserved OIDs; the reserved constants below are defined relative to it.
     */
    static final int FIRST_RESERVED_OID = 1;


    /**
     * Reserved values start at FIRST_RESERVED_OID + 1, which is 2; no constant here is given 1
     * itself. The empty collections take 2 to 10: list 2, set 3, map 4, linked map 5, int list 6,
     * byte list 7, long list 8, double list 9, boolean list 10.
     */
    public static final int RESERVED_OID_FOR_IMMUTABLE_EMPTY_LIST = FIRST_RESERVED_OID + 1;
    public static final int RESERVED_OID_FOR_IMMUTABLE_EMPTY_SET = FIRST_RESERVED_OID + 2;
    public static final int RESERVED_OID_FOR_IMMUTABLE_EMPTY_MAP = FIRST_RESERVED_OID + 3;
    public static final int RESERVED_OID_FOR_IMMUTABLE_EMPTY_LINKED_MAP = FIRST_RESERVED_OID + 4;
    public static final int RESERVED_OID_FOR_IMMUTABLE_EMPTY_INT_LIST = FIRST_RESERVED_OID + 5;
    public static final int RESERVED_OID_FOR_IMMUTABLE_EMPTY_BYTE_LIST = FIRST_RESERVED_OID + 6;
    public static final int RESERVED_OID_FOR_IMMUTABLE_EMPTY_LONG_LIST = FIRST_RESERVED_OID + 7;
    public static final int RESERVED_OID_FOR_IMMUTABLE_EMPTY_DOUBLE_LIST = FIRST_RESERVED_OID + 8;
    public static final int RESERVED_OID_FOR_IMMUTABLE_EMPTY_BOOLEAN_LIST = FIRST_RESERVED_OID + 9;

    /**
     * Value 11 is the stored objectbase's own. It is left out of IMMUTABLE_RESERVED_OIDS, and
     * ReferenceUtil maps it to no object.
     */
    static final int RESERVED_OID_FOR_OBJECTBASE = FIRST_RESERVED_OID + 10; // not assigned to any singleton

    /**
     * At 12, the list-set singleton sits between the objectbase's 11 and the roots' 13, so it is
     * not contiguous with the other empty collections at 2 to 10.
     */
    public static final int RESERVED_OID_FOR_IMMUTABLE_EMPTY_LIST_SET = FIRST_RESERVED_OID + 11;


    /**
     * Value 13 is the roots map's, likewise with no object in ReferenceUtil and no entry in
     * IMMUTABLE_RESERVED_OIDS.
     */
    static final int RESERVED_OID_FOR_ROOTS = FIRST_RESERVED_OID + 12; // not assigned to any singleton

    /**
     * 14 to 18 are true, false and the int, long and double zeros. 18 is the last reserved value,
     * so FIRST_RESERVED_BUT_UNUSED_OID is 19 and 19 to 40 are spare.
     */
    public static final int RESERVED_OID_FOR_I_BOOLEAN_TRUE = FIRST_RESERVED_OID + 13;
    public static final int RESERVED_OID_FOR_I_BOOLEAN_FALSE = FIRST_RESERVED_OID + 14;
    public static final int RESERVED_OID_FOR_I_INT_ZERO = FIRST_RESERVED_OID + 15;
    public static final int RESERVED_OID_FOR_I_LONG_ZERO = FIRST_RESERVED_OID + 16;
    public static final int RESERVED_OID_FOR_I_DOUBLE_ZERO = FIRST_RESERVED_OID + 17;

    /**
     * FIRST_RESERVED_BUT_UNUSED_OID is defined as <i>last</i> reserved OID plus one. Note that
     * {@link #MAX_RESERVED} is larger than FIRST_RESERVED_BUT_UNUSED_OID.
     */
    public static final int FIRST_RESERVED_BUT_UNUSED_OID = FIRST_RESERVED_OID + 18;

    /**
     * Only reset() lowers this value. moveFromTo requires toValue >= fromValue == currentOid, and
     * increaseTo rejects smaller values, so every other change is upward or leaves it as it was.
     */
    private int currentOid = MAX_RESERVED;

    /**
     * Lists the 15 reserved OIDs that ReferenceUtil.singletonForOid resolves to an object. It
     * leaves out 11 and 13.
     */
    static final IList<Integer> IMMUTABLE_RESERVED_OIDS =
            IList.of(
                    RESERVED_OID_FOR_IMMUTABLE_EMPTY_LIST,
                    RESERVED_OID_FOR_IMMUTABLE_EMPTY_SET,
                    RESERVED_OID_FOR_IMMUTABLE_EMPTY_MAP,
                    RESERVED_OID_FOR_IMMUTABLE_EMPTY_LINKED_MAP,
                    RESERVED_OID_FOR_IMMUTABLE_EMPTY_INT_LIST,
                    RESERVED_OID_FOR_IMMUTABLE_EMPTY_BYTE_LIST,
                    RESERVED_OID_FOR_IMMUTABLE_EMPTY_LONG_LIST,
                    RESERVED_OID_FOR_IMMUTABLE_EMPTY_DOUBLE_LIST,
                    RESERVED_OID_FOR_IMMUTABLE_EMPTY_BOOLEAN_LIST,
                    RESERVED_OID_FOR_IMMUTABLE_EMPTY_LIST_SET,
                    RESERVED_OID_FOR_I_BOOLEAN_TRUE,
                    RESERVED_OID_FOR_I_BOOLEAN_FALSE,

                    RESERVED_OID_FOR_I_INT_ZERO,
                    RESERVED_OID_FOR_I_LONG_ZERO,
                    RESERVED_OID_FOR_I_DOUBLE_ZERO
            );

    /**
     * Package-private, so only classes in this package can extend it.
     */
    OIDController() {
    }

    /**
     * Each mutator pairs lockForWrite with unlockForWrite in a finally block, and value() does the
     * same with the read pair. An implementation must therefore accept an unlock after any
     * exception thrown in the guarded block.
     */
    protected abstract void lockForRead();


    protected abstract void unlockForRead();


    protected abstract void lockForWrite();


    protected abstract void unlockForWrite();


    /**
     * Reads under the read lock, so the read is ordered by the lock against writes made under the
     * write lock.
     */
    public final int value() {
        lockForRead();
        try {
            return currentOid;
        } finally {
            unlockForRead();
        }
    }

    @NotNull
    public final OIDController moveFromTo(int fromValue, int toValue) {
        lockForWrite();
        try {

            //do sanity checks:
            if (fromValue > toValue) {
                // Both checks run before the assignment, so a failing call leaves currentOid
                // unchanged. With currentOid 100: moveFromTo(100, 150) sets 150 and
                // moveFromTo(100, 100) keeps 100. moveFromTo(100, 80) throws because 100 > 80, and
                // moveFromTo(90, 150) throws because 90 is not the current value.
                throw new ShouldNeverHappenException("moveFromTo(" + fromValue + "," + toValue + "): fromValue higher than toValue");
            }
            if (currentOid != fromValue) {
                throw new ShouldNeverHappenException("moveFromTo(" + fromValue + "," + toValue + "): fromValue is not identical to current value " + currentOid);
            }

            currentOid = toValue;
            return this;
        } finally {
            unlockForWrite();
        }
    }


    @NotNull
    final OIDController reset() {
        lockForWrite();
        try {
            // Returns the counter to MAX_RESERVED, 40. This is the only path that moves it down.
            currentOid = MAX_RESERVED;
            return this;
        } finally {
            unlockForWrite();
        }
    }


    @NotNull final OIDController increaseTo(int value) {
        lockForWrite ();
        try{
            // Equal values pass. With currentOid 50, increaseTo(50) keeps 50, increaseTo(60) sets
            // 60, and increaseTo(49) throws.
            if ( value < currentOid ) {
                throw new ShouldNeverHappenException ("increaseTo(" + value + "): less than current value " + currentOid );
            } else {
                currentOid = value;
            }
            return this;
        } finally {
            unlockForWrite();
        }
    }

}
