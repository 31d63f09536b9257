/* Stand-in for the maker's com.calnolio.base io API (see README): only what the objectbase calls. */
package com.calnolio.base.io.sequence;

import com.calnolio.base.io.entry.WEntryTunnel;

import java.io.IOException;

/** Writes a sequence of entries. */
public interface WSequenceTunnel extends AutoCloseable {
    /** Starts the next entry; it is appended when it is closed. */
    WEntryTunnel nextEntry() throws IOException;

    void flush() throws IOException;

    @Override
    void close() throws IOException;

    String debugInfo();
}
