package com.calnolio.objectbase._internal;

import com.calnolio.base.superjava.EnhancedBySuperJava;

/**
 * General Objectbase-related constants.
 */
@EnhancedBySuperJava
public final class ObjectbaseConstants {
    /**
     * Holds constants only. OID_TRANSIENT (0) never clashes with the reserved OIDs, which start at
     * 2.
     */
    private ObjectbaseConstants() {
    }

    /**
     * {@value}
     * The reserved objectIdentifier for transient objects, i.e. objects that are not persisted themselves.
     */
    public static final int OID_TRANSIENT = 0;
}
