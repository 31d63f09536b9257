/* Stand-in for the maker's com.calnolio.base scotty API (see README): only what the objectbase calls. */
package com.calnolio.base.scotty.underthehood;

import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.Beamable;
import com.calnolio.base.scotty.BeamableParticle;

import java.io.IOException;

/**
 * Reads the values a {@link ValueWriter} wrote, in the same order. Reading a null where an object
 * is expected returns null; integral values may be read with any wide enough integral method.
 */
public interface ValueReader {
    /** Null if the next value is null, otherwise what reader reads. */
    <T> T readNullable(GenericReader<T> reader) throws IOException;

    boolean readBoolean() throws IOException;

    boolean[] readBooleanArray() throws IOException;

    byte readByte() throws IOException;

    byte[] readByteArray() throws IOException;

    int readInt() throws IOException;

    int[] readIntArray() throws IOException;

    long readLong() throws IOException;

    long[] readLongArray() throws IOException;

    double readDouble() throws IOException;

    double[] readDoubleArray() throws IOException;

    String readString() throws IOException;

    /** Whatever value comes next: null, a boxed primitive, a String, a primitive array or a beamable. */
    Object readAny() throws IOException;

    <T extends BeamableParticle> T readBeamableParticle(BeamInfo<T> beamInfo) throws IOException;

    <T extends Beamable> T readBeamable(Class<T> type) throws IOException;

    /** Reads a generic beamable; one reader per type argument (missing ones read with readAny). */
    <T extends Beamable> T readBeamable(Class<T> type, GenericReader<?>... typeArgumentReaders) throws IOException;

    /** Reads what {@link ValueWriter#writeSequence} wrote: create(size), inject each element, then trim. */
    <SEQ, E> SEQ readSequence(Creator<SEQ> creator, SequenceInjector<SEQ, E> injector, Trimmer<SEQ> trimmer, GenericReader<E> elementReader) throws IOException;

    /** Reads what {@link ValueWriter#writeMap} wrote: create(size), inject each entry, then trim. */
    <MAP, K, V> MAP readMap(Creator<MAP> creator, MapInjector<MAP, K, V> injector, Trimmer<MAP> trimmer, GenericReader<K> keyReader, GenericReader<V> valueReader) throws IOException;

    /** Creates the container for size elements (e.g. a builder). */
    @FunctionalInterface
    interface Creator<SEQ> {
        SEQ create(int size);
    }

    @FunctionalInterface
    interface SequenceInjector<SEQ, E> {
        void inject(SEQ sequence, E element);
    }

    @FunctionalInterface
    interface MapInjector<MAP, K, V> {
        void inject(MAP map, K key, V value);
    }

    /** Finishes the container after the last element; its result is what is read. */
    @FunctionalInterface
    interface Trimmer<SEQ> {
        SEQ trim(SEQ sequence);
    }
}
