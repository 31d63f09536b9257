/* Stand-in for the maker's com.calnolio.base scotty API (see README): only what the objectbase calls. */
package com.calnolio.base.scotty;

import com.calnolio.base.io.sugar.IoFunction;
import com.calnolio.base.scotty.underthehood.ValueReader;

import java.io.IOException;

/** Reads what a {@link Transporter} wrote into a tunnel. */
public interface SafeMaterializer extends AutoCloseable {
    /** Reads one value (or several) with function; outside an object graph it is a graph of its own. */
    <T> T materializeValue(IoFunction<ValueReader, T> function) throws IOException;

    SafeMaterializer startObjectGraph() throws IOException;

    /** Skips what the graph still holds. */
    SafeMaterializer endObjectGraph() throws IOException;

    /** Closes the tunnel. */
    @Override
    void close() throws IOException;

    SafeMaterializer settings(MaterializerSettings settings);

    /** Legacy values come from BeamInfo.added; see {@link Legacy}. */
    SafeMaterializer legacy(Legacy legacy);

    Counter<SafeMaterializer> counter();

    /** True while the tunnel holds more data. */
    boolean available() throws IOException;

    String debugInfo();

    boolean isOpen();

    default <T extends Beamable> T materializeObjectGraph(Class<T> type) throws IOException {
        startObjectGraph();
        T v = materializeValue(r -> r.readBeamable(type));
        endObjectGraph();
        return v;
    }
}
