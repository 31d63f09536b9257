package com.calnolio.base.scotty.underthehood;

import com.calnolio.base.scotty.*;
import java.io.IOException;
public final class BeamableDef<T> {
  @FunctionalInterface public interface Reader<T> { T read(BeamableObjectReader reader) throws IOException; }
  @FunctionalInterface public interface TypedReader<T> { T read(BeamableObjectReader reader, GenericReader<?>[] typeArgumentReaders) throws IOException; }
  @FunctionalInterface public interface Writer { void write(Object beamable, ValueWriter writer) throws IOException; }
  @FunctionalInterface public interface TypedWriter { void write(Object beamable, ValueWriter writer, GenericWriter<?>[] typeArgumentWriters) throws IOException; }
  public BeamableDef<T> superClass(BeamId superBeamId) { return this; }
  public BeamableDef<T> field(int since, String name, Type type) { return this; }
  public BeamableDef<T> transientField(String name) { return this; }
  public BeamableDef<T> read(Reader<? extends T> reader) { return this; }
  public BeamableDef<T> readTyped(TypedReader<? extends T> reader) { return this; }
  public BeamableDef<T> write(Writer writer) { return this; }
  public BeamableDef<T> writeTyped(TypedWriter writer) { return this; }
}
