/*
 * Holds one constant: a flush interval for outgoing events of five seconds, in nanoseconds.
 */
package com.calnolio.objectbase._internal;

import com.calnolio.base.superjava.EnhancedBySuperJava;

@EnhancedBySuperJava
public final class Constants {
    private Constants() {}
    
    public static final long FLUSH_INTERVAL_FOR_OUTGOING_EVENTS_NANOS = 5L * 1_000_000_000L;
}
