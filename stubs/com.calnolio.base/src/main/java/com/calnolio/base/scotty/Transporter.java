/* Stand-in for the maker's com.calnolio.base scotty API (see README): only what the objectbase calls. */
package com.calnolio.base.scotty;

import com.calnolio.base.io.sugar.IoConsumer;
import com.calnolio.base.scotty.underthehood.ValueWriter;

import java.io.IOException;

/** Beams values and object graphs into a tunnel; a {@link SafeMaterializer} reads them back. */
public interface Transporter extends AutoCloseable {
    Transporter startObjectGraph() throws IOException;

    /** Writes values with the body; outside an object graph it is a graph of its own. */
    Transporter beamValue(IoConsumer<ValueWriter> valueWriter) throws IOException;

    /** Ends the graph and flushes everything to the tunnel. */
    Transporter endObjectGraph() throws IOException;

    Counter<Transporter> counter();

    default Transporter beamObjectGraph(Beamable b) throws IOException {
        startObjectGraph();
        beamValue(w -> w.writeAny(b));
        return endObjectGraph();
    }

    /** Flushes and closes the tunnel. */
    @Override
    void close() throws IOException;
}
