/* Stand-in for the maker's com.calnolio.base io API (see README): only what the objectbase calls. */
package com.calnolio.base.io;

import java.io.IOException;

/** A source of bytes. close() is idempotent. */
public interface RByteTunnel extends AutoCloseable {
    /** Reads up to length bytes; -1 at the end. */
    int read(byte[] bytes, int offset, int length) throws IOException;

    /** One byte (0-255), or -1 at the end. */
    default int read() throws IOException {
        byte[] b = new byte[1];
        int n;
        while ((n = read(b, 0, 1)) == 0) {
            Thread.onSpinWait();
        }
        return n < 0 ? -1 : b[0] & 0xff;
    }

    @Override
    void close() throws IOException;

    String debugInfo();
}
