/* Stand-in for the maker's com.calnolio.base (see README): only what the objectbase calls. */
package com.calnolio.base.time;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;

/** A point in time in epoch milliseconds. */
public final class InstantInMillis {
    private final long epochMillis;

    private InstantInMillis(long epochMillis) {
        this.epochMillis = epochMillis;
    }

    public static InstantInMillis of(long epochMillis) {
        return new InstantInMillis(epochMillis);
    }

    /** The date and time in the default time zone. */
    public LocalDateTimeInMillis toLocalDateTimeInMillis() {
        return LocalDateTimeInMillis.of(LocalDateTime.ofInstant(Instant.ofEpochMilli(epochMillis), ZoneId.systemDefault()));
    }
}
