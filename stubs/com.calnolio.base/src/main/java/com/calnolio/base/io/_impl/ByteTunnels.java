/* Stand-in for the maker's com.calnolio.base io API (see README): helpers shared by the tunnel layers. */
package com.calnolio.base.io._impl;

import com.calnolio.base.io.RByteTunnel;
import com.calnolio.base.io.WByteTunnel;
import com.calnolio.base.io.bytes.RRandomAccessByteTunnel;
import com.calnolio.base.io.bytes.WRandomAccessByteTunnel;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;

/** Reading and writing fixed-size values, and pass-through layers over random-access tunnels. */
public final class ByteTunnels {
    private ByteTunnels() {
    }

    /** Reads until length bytes are read or the source ends; returns the number read. */
    public static int readFully(RByteTunnel source, byte[] bytes, int offset, int length) throws IOException {
        int done = 0;
        while (done < length) {
            int n = source.read(bytes, offset + done, length - done);
            if (n < 0) {
                break;
            }
            done += n;
        }
        return done;
    }

    /** Reads exactly length bytes; a source that ends before is cut short (EOFException). */
    public static byte[] readExactly(RByteTunnel source, int length) throws IOException {
        byte[] bytes = new byte[length];
        if (readFully(source, bytes, 0, length) < length) {
            throw new EOFException("data cut short: " + source.debugInfo());
        }
        return bytes;
    }

    /** A big-endian int. */
    public static int readInt(RByteTunnel source) throws IOException {
        return ByteBuffer.wrap(readExactly(source, 4)).getInt();
    }

    public static void writeInt(WByteTunnel sink, int value) throws IOException {
        sink.write(ByteBuffer.allocate(4).putInt(value).array(), 0, 4);
    }

    /** A layer that passes everything to inner; closing it closes inner. */
    public static RRandomAccessByteTunnel layer(RRandomAccessByteTunnel inner, String layerInfo) {
        return new RRandomAccessByteTunnel() {
            private boolean closed;

            @Override
            public int read(byte[] bytes, int offset, int length) throws IOException {
                if (closed) {
                    throw new IOException("tunnel closed: " + debugInfo());
                }
                return inner.read(bytes, offset, length);
            }

            @Override
            public void close() throws IOException {
                closed = true;
                inner.close();
            }

            @Override
            public String debugInfo() {
                return layerInfo + " > " + inner.debugInfo();
            }
        };
    }

    /** A layer that passes everything to inner; closing it closes inner. */
    public static WRandomAccessByteTunnel layer(WRandomAccessByteTunnel inner, String layerInfo) {
        return new WRandomAccessByteTunnel() {
            private boolean closed;

            @Override
            public void write(byte[] bytes, int offset, int length) throws IOException {
                checkOpen();
                inner.write(bytes, offset, length);
            }

            @Override
            public void flush() throws IOException {
                checkOpen();
                inner.flush();
            }

            private void checkOpen() throws IOException {
                if (closed) {
                    throw new IOException("tunnel closed: " + debugInfo());
                }
            }

            @Override
            public void close() throws IOException {
                closed = true;
                inner.close();
            }

            @Override
            public String debugInfo() {
                return layerInfo + " > " + inner.debugInfo();
            }
        };
    }

    /** Closes a tunnel after a failure, keeping the first exception. */
    public static void closeAfterFailure(AutoCloseable tunnel, Throwable failure) {
        try {
            tunnel.close();
        } catch (Exception e) {
            failure.addSuppressed(e);
        }
    }
}
