/* Stand-in for the maker's com.calnolio.base io API (see README): only what the objectbase calls. */
package com.calnolio.base.io.sequence;

import com.calnolio.base.io.entry.REntryTunnel;

import java.io.IOException;

/** Reads a sequence of length-delimited entries. */
public interface RSequenceTunnel extends AutoCloseable {
    boolean hasNext() throws IOException;

    /** The next entry, whatever was read of the one before. */
    REntryTunnel next() throws IOException;

    @Override
    void close() throws IOException;

    String debugInfo();
}
