package com.calnolio.base.scotty;

import com.calnolio.base.io.sugar.IoConsumer;
import com.calnolio.base.scotty.underthehood.ValueWriter;
import java.io.IOException;
public interface Transporter extends AutoCloseable {
  Transporter startObjectGraph() throws IOException;
  Transporter beamValue(IoConsumer<ValueWriter> valueWriter) throws IOException;
  Transporter endObjectGraph() throws IOException;
  default Transporter beamObjectGraph(Beamable b) throws IOException { startObjectGraph(); beamValue(w -> w.writeAny(b)); return endObjectGraph(); }
  @Override void close() throws IOException;
}
