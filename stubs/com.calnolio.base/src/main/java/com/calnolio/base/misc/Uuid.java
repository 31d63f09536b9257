/* Stand-in for the maker's com.calnolio.base (see README): only what the objectbase calls. */
package com.calnolio.base.misc;

import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.BeamableParticle;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;
import com.calnolio.base.scotty.underthehood.ValueReader;
import com.calnolio.base.scotty.underthehood.ValueWriter;
import com.calnolio.base.superjava.DeeplyImmutable;
import com.calnolio.base.superjava.GeneratedBySuperJava;

import java.io.IOException;
import java.util.Locale;
import java.util.UUID;

/** A universally unique id; its text form is upper-case. Beamed as its two halves. */
public final class Uuid implements BeamableParticle, DeeplyImmutable {
    public static final BeamInfo<Uuid> BEAM_INFO = BeamInfo.of(Uuid.class, 3, 1);

    private final long mostSignificantBits;
    private final long leastSignificantBits;

    private Uuid(long mostSignificantBits, long leastSignificantBits) {
        this.mostSignificantBits = mostSignificantBits;
        this.leastSignificantBits = leastSignificantBits;
    }

    /** Parses the canonical text form, in either case. */
    public static Uuid of(String text) {
        return of(UUID.fromString(text));
    }

    public static Uuid random() {
        return of(UUID.randomUUID());
    }

    private static Uuid of(UUID uuid) {
        return new Uuid(uuid.getMostSignificantBits(), uuid.getLeastSignificantBits());
    }

    @Override
    public BeamId beamId() {
        return BEAM_INFO.beamId();
    }

    @GeneratedBySuperJava
    protected Uuid(BeamableObjectReader reader) throws IOException {
        ValueReader valueReader = reader.position("mostSignificantBits");
        mostSignificantBits = valueReader.readLong();
        leastSignificantBits = valueReader.readLong();
        reader.validate(this, BEAM_INFO);
    }

    @GeneratedBySuperJava
    protected static void $write(Uuid uuid, ValueWriter writer) throws IOException {
        writer.writeLong(uuid.mostSignificantBits).writeLong(uuid.leastSignificantBits);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Uuid && ((Uuid) o).mostSignificantBits == mostSignificantBits
                && ((Uuid) o).leastSignificantBits == leastSignificantBits;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(mostSignificantBits) * 31 + Long.hashCode(leastSignificantBits);
    }

    /** For example 00000000-0000-0000-0000-0000000000FF; {@link #of} reads it back. */
    @Override
    public String toString() {
        return new UUID(mostSignificantBits, leastSignificantBits).toString().toUpperCase(Locale.ENGLISH);
    }
}
