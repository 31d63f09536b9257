package com.calnolio.base.scotty.underthehood;

import com.calnolio.base.scotty.*;
import java.io.IOException;
public interface ValueReader {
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
  Object readAny() throws IOException;
  <T extends BeamableParticle> T readBeamableParticle(BeamInfo<T> beamInfo) throws IOException;
  <T extends Beamable> T readBeamable(Class<T> type) throws IOException;
  <T extends Beamable> T readBeamable(Class<T> type, GenericReader<?>... typeArgumentReaders) throws IOException;
  <SEQ, E> SEQ readSequence(Creator<SEQ> creator, SequenceInjector<SEQ, E> injector, Trimmer<SEQ> trimmer, GenericReader<E> elementReader) throws IOException;
  <MAP, K, V> MAP readMap(Creator<MAP> creator, MapInjector<MAP, K, V> injector, Trimmer<MAP> trimmer, GenericReader<K> keyReader, GenericReader<V> valueReader) throws IOException;
  interface Creator<SEQ> {}
  interface SequenceInjector<SEQ, E> {}
  interface MapInjector<MAP, K, V> {}
  interface Trimmer<SEQ> {}
}
