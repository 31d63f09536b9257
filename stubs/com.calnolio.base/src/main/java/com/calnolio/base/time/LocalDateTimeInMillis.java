/* Stand-in for the maker's com.calnolio.base (see README): only what the objectbase calls. */
package com.calnolio.base.time;

import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.BeamableParticle;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;
import com.calnolio.base.scotty.underthehood.ValueWriter;
import com.calnolio.base.superjava.DeeplyImmutable;
import com.calnolio.base.superjava.GeneratedBySuperJava;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;

/**
 * A local date and time with millisecond precision, without a time zone. Beamed as the
 * milliseconds from 1970-01-01T00:00 to it, counted as if in UTC.
 */
public final class LocalDateTimeInMillis implements BeamableParticle, DeeplyImmutable {
    public static final BeamInfo<LocalDateTimeInMillis> BEAM_INFO = BeamInfo.of(LocalDateTimeInMillis.class, 3, 2);

    private final long localEpochMillis;

    private LocalDateTimeInMillis(long localEpochMillis) {
        this.localEpochMillis = localEpochMillis;
    }

    /** Drops any precision below milliseconds. */
    static LocalDateTimeInMillis of(LocalDateTime dateTime) {
        return new LocalDateTimeInMillis(dateTime.toInstant(ZoneOffset.UTC).toEpochMilli());
    }

    @Override
    public BeamId beamId() {
        return BEAM_INFO.beamId();
    }

    @GeneratedBySuperJava
    protected LocalDateTimeInMillis(BeamableObjectReader reader) throws IOException {
        localEpochMillis = reader.position("localEpochMillis").readLong();
        reader.validate(this, BEAM_INFO);
    }

    @GeneratedBySuperJava
    protected static void $write(LocalDateTimeInMillis dateTime, ValueWriter writer) throws IOException {
        writer.writeLong(dateTime.localEpochMillis);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LocalDateTimeInMillis && ((LocalDateTimeInMillis) o).localEpochMillis == localEpochMillis;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(localEpochMillis);
    }

    /** ISO form, e.g. 2024-05-01T13:45:12.345. */
    @Override
    public String toString() {
        return LocalDateTime.ofEpochSecond(Math.floorDiv(localEpochMillis, 1000L),
                (int) Math.floorMod(localEpochMillis, 1000L) * 1_000_000, ZoneOffset.UTC).toString();
    }
}
