/* Stand-in for the maker's com.calnolio.base scotty API (see README): only what the objectbase calls. */
package com.calnolio.base.scotty;

/** Supplies values for what older stored data lacks. */
public interface Legacy {
    /** The value of a field that the stored data lacks (registered with BeamInfo.added). */
    @FunctionalInterface
    interface FieldLegacy {
        Object supplyValue(FieldValuesAccess access);
    }

    /** The fields of the same object (and class level) that were read before the missing one. */
    interface FieldValuesAccess {
        /** The value read for that field, or null. */
        Object get(String fieldName);
    }
}
