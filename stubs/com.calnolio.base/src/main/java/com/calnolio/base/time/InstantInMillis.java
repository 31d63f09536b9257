/* Stand-in for the maker's com.calnolio.base (see README): only what the objectbase calls. */
package com.calnolio.base.time;

/** A point in time in epoch milliseconds. */
public final class InstantInMillis {
    public static InstantInMillis of(long epochMillis) {
        throw new UnsupportedOperationException();
    }

    public LocalDateTimeInMillis toLocalDateTimeInMillis() {
        throw new UnsupportedOperationException();
    }
}
