package com.calnolio.base.scotty;

import com.calnolio.base.io.sugar.IoFunction;
import com.calnolio.base.scotty.underthehood.ValueReader;
import java.io.IOException;
public interface SafeMaterializer extends AutoCloseable {
  <T> T materializeValue(IoFunction<ValueReader, T> function) throws IOException;
  SafeMaterializer startObjectGraph() throws IOException;
  SafeMaterializer endObjectGraph() throws IOException;
  boolean isObjectGraphInProgress();
  @Override void close() throws IOException;
  MaterializerSettings settings();
  SafeMaterializer settings(MaterializerSettings settings);
  Legacy legacy();
  SafeMaterializer legacy(Legacy legacy);
  Counter<SafeMaterializer> counter();
  boolean available() throws IOException;
  String debugInfo();
  boolean isOpen();
  default <T extends Beamable> T materializeObjectGraph(Class<T> type) throws IOException {
    startObjectGraph(); T v = materializeValue(r -> r.readBeamable(type)); endObjectGraph(); return v; }
}
