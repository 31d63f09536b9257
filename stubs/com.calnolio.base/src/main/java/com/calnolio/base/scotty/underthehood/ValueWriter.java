/* Stand-in for the maker's com.calnolio.base scotty API (see README): only what the objectbase calls. */
package com.calnolio.base.scotty.underthehood;

import com.calnolio.base.io.sugar.IoConsumer;
import com.calnolio.base.scotty.Beamable;
import com.calnolio.base.scotty.BeamableParticle;

import java.io.IOException;

/** Writes tagged values; a {@link ValueReader} reads them back in the same order. */
public interface ValueWriter {
    ValueWriter writeBoolean(boolean v) throws IOException;

    ValueWriter writeByte(byte v) throws IOException;

    ValueWriter writeInt(int v) throws IOException;

    /** An Integer or null. */
    ValueWriter writeIntObject(Integer v) throws IOException;

    ValueWriter writeLong(long v) throws IOException;

    ValueWriter writeDouble(double v) throws IOException;

    /** A String or null. */
    ValueWriter writeString(String v) throws IOException;

    /** Null, a boxed primitive, a String, a primitive array or a beamable. */
    ValueWriter writeAny(Object v) throws IOException;

    /** A beamable or null; identity-bearing ones go through the reference handler. */
    ValueWriter writeBeamable(Beamable v) throws IOException;

    /** A generic beamable or null; one writer per type argument (missing ones write with writeAny). */
    ValueWriter writeBeamable(Beamable v, GenericWriter<?>... typeArgumentWriters) throws IOException;

    /** A particle or null, always written inline. */
    ValueWriter writeBeamableParticle(BeamableParticle v) throws IOException;

    // Arrays (each may be null)

    ValueWriter writeBooleanArray(boolean[] v) throws IOException;

    ValueWriter writeByteArray(byte[] v) throws IOException;

    ValueWriter writeIntArray(int[] v) throws IOException;

    ValueWriter writeLongArray(long[] v) throws IOException;

    ValueWriter writeDoubleArray(double[] v) throws IOException;

    /** A sequence of size elements: elements must write exactly size values (one per element). */
    ValueWriter writeSequence(int size, IoConsumer<ValueWriter> elements) throws IOException;

    /** A map of size entries: entries must write exactly 2 * size values (key, value, key, value, ...). */
    ValueWriter writeMap(int size, IoConsumer<ValueWriter> entries) throws IOException;
}
