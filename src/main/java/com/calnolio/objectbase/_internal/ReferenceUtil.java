/*
 * Maps the 15 shared immutable singletons to their reserved OIDs and back, and offers small type
 * tests. getBaseSingletonOidOrZero goes from object to OID by comparing identity. singletonForOid
 * goes from OID back to the same stored instance. The two must cover the same pairs, or a
 * singleton written as a bare OID would not be read back as that instance. The transporter and
 * materializer reference handlers use this pairing to write and read singletons without their
 * contents.
 */
package com.calnolio.objectbase._internal;

import static com.calnolio.objectbase._internal.OIDController.RESERVED_OID_FOR_IMMUTABLE_EMPTY_BOOLEAN_LIST;
import static com.calnolio.objectbase._internal.OIDController.RESERVED_OID_FOR_IMMUTABLE_EMPTY_BYTE_LIST;
import static com.calnolio.objectbase._internal.OIDController.RESERVED_OID_FOR_IMMUTABLE_EMPTY_DOUBLE_LIST;
import static com.calnolio.objectbase._internal.OIDController.RESERVED_OID_FOR_IMMUTABLE_EMPTY_INT_LIST;
import static com.calnolio.objectbase._internal.OIDController.RESERVED_OID_FOR_IMMUTABLE_EMPTY_LINKED_MAP;
import static com.calnolio.objectbase._internal.OIDController.RESERVED_OID_FOR_IMMUTABLE_EMPTY_LIST;
import static com.calnolio.objectbase._internal.OIDController.RESERVED_OID_FOR_IMMUTABLE_EMPTY_LIST_SET;
import static com.calnolio.objectbase._internal.OIDController.RESERVED_OID_FOR_IMMUTABLE_EMPTY_LONG_LIST;
import static com.calnolio.objectbase._internal.OIDController.RESERVED_OID_FOR_IMMUTABLE_EMPTY_MAP;
import static com.calnolio.objectbase._internal.OIDController.RESERVED_OID_FOR_IMMUTABLE_EMPTY_SET;
import static com.calnolio.objectbase._internal.OIDController.RESERVED_OID_FOR_I_BOOLEAN_FALSE;
import static com.calnolio.objectbase._internal.OIDController.RESERVED_OID_FOR_I_BOOLEAN_TRUE;
import static com.calnolio.objectbase._internal.OIDController.RESERVED_OID_FOR_I_DOUBLE_ZERO;
import static com.calnolio.objectbase._internal.OIDController.RESERVED_OID_FOR_I_INT_ZERO;
import static com.calnolio.objectbase._internal.OIDController.RESERVED_OID_FOR_I_LONG_ZERO;

import com.calnolio.base.collection.list.IBooleanList;
import com.calnolio.base.collection.list.IByteList;
import com.calnolio.base.collection.list.IDoubleList;
import com.calnolio.base.collection.list.IIntList;
import com.calnolio.base.collection.list.IList;
import com.calnolio.base.collection.list.ILongList;
import com.calnolio.base.collection.listset.IListSet;
import com.calnolio.base.collection.map.ILinkedMap;
import com.calnolio.base.collection.map.IMap;
import com.calnolio.base.collection.set.ISet;
import com.calnolio.base.collection.solo.BBoolean;
import com.calnolio.base.collection.solo.BDouble;
import com.calnolio.base.collection.solo.BInt;
import com.calnolio.base.collection.solo.BLong;
import com.calnolio.base.collection.solo.BObject;
import com.calnolio.base.collection.solo.IBoolean;
import com.calnolio.base.collection.solo.IDouble;
import com.calnolio.base.collection.solo.IInt;
import com.calnolio.base.collection.solo.ILong;
import com.calnolio.base.scotty.underthehood.objectbase.Objectbased;
import com.calnolio.base.superjava.EnhancedBySuperJava;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Helper class regarding references, which are Beamables for Objectbase runtime.
 */
@EnhancedBySuperJava
public final class ReferenceUtil {
    /**
     * Each field keeps the instance its factory returned when the class was loaded. All lookups
     * compare with ==, so only these exact instances count. An equal but distinct empty collection
     * gets 0 from getBaseSingletonOidOrZero.
     */
    private static final Object emptyList = IList.of();
    private static final Object emptyMap = IMap.of();
    private static final Object emptySet = ISet.of();
    private static final Object emptyLinkedMap = ILinkedMap.of();
    private static final Object emptyListSet = IListSet.of();
    private static final Object emptyByteList = IByteList.of();
    private static final Object emptyDoubleList = IDoubleList.of();
    private static final Object emptyIntList = IIntList.of();
    private static final Object emptyLongList = ILongList.of();
    private static final Object emptyBooleanList = IBooleanList.of();
    private static final Object booleanTrue = IBoolean.TRUE;
    private static final Object booleanFalse = IBoolean.FALSE;
    private static final Object intZero = IInt.ZERO;
    private static final Object longZero = ILong.ZERO;
    private static final Object doubleZero = IDouble.ZERO;


    private ReferenceUtil() {
    }

    /**
     * Checks whether the given object is a persistent object.
     *
     * @param object non-null object to test
     * @return true if the object is a persistent object
     */
    public static boolean isPersistentObject(@NotNull Object object) {
        // Decided by type alone, whether or not the object has been given an OID yet.
        return object instanceof Objectbased;
    }


    /**
     * Checks whether this is a base singleton.
     *
     * @param object non-null object to test
     * @return true if the object is a base singleton
     */
    public static boolean isBaseSingleton(@NotNull Object object) {
        // Example: the IList.of() instance held here gives 2, so the result is true. Any object
        // that matches none of the stored instances gives 0 and false.
        return getBaseSingletonOidOrZero(object) != 0;
    }


    /**
     * Return the OID (usually positive) of the persistent base singleton for the given object,
     * or '0' if object is unknown.
     *
     * @param object non-null object to test
     * @return zero if unknown, positive oid otherwise
     */
    public static int getBaseSingletonOidOrZero(@NotNull Object object) {
        // Checks the stored instances one by one in the order shown and returns the first OID that
        // matches. Example: the stored IBoolean.TRUE gives 14 and IInt.ZERO gives 16. A separately
        // built empty list is a different instance, passes every branch and ends at 0.
        if (object == emptyList) {
            return RESERVED_OID_FOR_IMMUTABLE_EMPTY_LIST;
        } else if (object == emptyMap) {
            return RESERVED_OID_FOR_IMMUTABLE_EMPTY_MAP;
        } else if (object == emptySet) {
            return RESERVED_OID_FOR_IMMUTABLE_EMPTY_SET;
        } else if (object == emptyLinkedMap) {
            return RESERVED_OID_FOR_IMMUTABLE_EMPTY_LINKED_MAP;
        } else if (object == emptyListSet) {
            return RESERVED_OID_FOR_IMMUTABLE_EMPTY_LIST_SET;
        } else if (object == emptyByteList) {
            return RESERVED_OID_FOR_IMMUTABLE_EMPTY_BYTE_LIST;
        } else if (object == emptyBooleanList) {
            return RESERVED_OID_FOR_IMMUTABLE_EMPTY_BOOLEAN_LIST;
        } else if (object == emptyIntList) {
            return RESERVED_OID_FOR_IMMUTABLE_EMPTY_INT_LIST;
        } else if (object == emptyLongList) {
            return RESERVED_OID_FOR_IMMUTABLE_EMPTY_LONG_LIST;
        } else if (object == emptyDoubleList) {
            return RESERVED_OID_FOR_IMMUTABLE_EMPTY_DOUBLE_LIST;
        } else if (object == booleanTrue) {
            return RESERVED_OID_FOR_I_BOOLEAN_TRUE;
        } else if (object == booleanFalse) {
            return RESERVED_OID_FOR_I_BOOLEAN_FALSE;
        } else if (object == intZero) {
            return RESERVED_OID_FOR_I_INT_ZERO;
        } else if (object == longZero) {
            return RESERVED_OID_FOR_I_LONG_ZERO;
        } else if (object == doubleZero) {
            return RESERVED_OID_FOR_I_DOUBLE_ZERO;
        }

        // 0 cannot be confused with a singleton OID, since those run from 2 to 18.
        return 0;
    }


    /**
     * Uses instanceof, so subclasses of the five solo types listed are accepted too.
     */
    public static boolean isSupportedSolo(@NotNull Object object) {
        return object instanceof BBoolean || object instanceof BInt || object instanceof BLong || object instanceof BDouble || object instanceof BObject;
    }

    @NotNull
    static String describeObject(@Nullable Object object) {
        // Uses the identity hash rather than hashCode, so two equal objects still get different
        // descriptions, and a null argument gives the text null.
        return object == null ? "null" : object.getClass().getName() + "@" + System.identityHashCode(object);
    }


    @Nullable
    static <T> T singletonForOid(int oid) {
        // The reverse of getBaseSingletonOidOrZero for the same 15 pairs. OIDs 11 and 13, and any
        // value outside 2 to 18, reach the default and give null. The cast to T is unchecked, so a
        // caller expecting the wrong type fails only where it uses the result.
        switch (oid) {
            case RESERVED_OID_FOR_IMMUTABLE_EMPTY_LIST:
                return (T) emptyList;
            case RESERVED_OID_FOR_IMMUTABLE_EMPTY_SET:
                return (T) emptySet;
            case RESERVED_OID_FOR_IMMUTABLE_EMPTY_MAP:
                return (T) emptyMap;
            case RESERVED_OID_FOR_IMMUTABLE_EMPTY_LINKED_MAP:
                return (T) emptyLinkedMap;
            case RESERVED_OID_FOR_IMMUTABLE_EMPTY_BYTE_LIST:
                return (T) emptyByteList;
            case RESERVED_OID_FOR_IMMUTABLE_EMPTY_INT_LIST:
                return (T) emptyIntList;

            case RESERVED_OID_FOR_IMMUTABLE_EMPTY_LONG_LIST:
                return (T) emptyLongList;
            case RESERVED_OID_FOR_IMMUTABLE_EMPTY_DOUBLE_LIST:
                return (T) emptyDoubleList;
            case RESERVED_OID_FOR_IMMUTABLE_EMPTY_BOOLEAN_LIST:
                return (T) emptyBooleanList;

            case RESERVED_OID_FOR_IMMUTABLE_EMPTY_LIST_SET:
                return (T) emptyListSet;

            case RESERVED_OID_FOR_I_BOOLEAN_TRUE:
                return (T) booleanTrue;
            case RESERVED_OID_FOR_I_BOOLEAN_FALSE:
                return (T) booleanFalse;
            case RESERVED_OID_FOR_I_INT_ZERO:
                return (T) intZero;
            case RESERVED_OID_FOR_I_LONG_ZERO:
                return (T) longZero;
            case RESERVED_OID_FOR_I_DOUBLE_ZERO:
                return (T) doubleZero;
            default:
                return null;
        }
    }
}
