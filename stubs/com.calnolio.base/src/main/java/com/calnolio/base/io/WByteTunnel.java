/* Stand-in for the maker's com.calnolio.base io API (see README): only what the objectbase calls. */
package com.calnolio.base.io;

import java.io.IOException;

/** A sink of bytes. close() is idempotent. */
public interface WByteTunnel extends AutoCloseable {
    void write(byte[] bytes, int offset, int length) throws IOException;

    default void write(int b) throws IOException {
        write(new byte[]{(byte) b}, 0, 1);
    }

    void flush() throws IOException;

    @Override
    void close() throws IOException;

    String debugInfo();
}
