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

    public long epochMillis() {
        return epochMillis;
    }

    /** The date and time in the default time zone. */
    public LocalDateTimeInMillis toLocalDateTimeInMillis() {
        return LocalDateTimeInMillis.of(LocalDateTime.ofInstant(Instant.ofEpochMilli(epochMillis), ZoneId.systemDefault()));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof InstantInMillis && ((InstantInMillis) o).epochMillis == epochMillis;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(epochMillis);
    }

    @Override
    public String toString() {
        return Instant.ofEpochMilli(epochMillis).toString();
    }
}
