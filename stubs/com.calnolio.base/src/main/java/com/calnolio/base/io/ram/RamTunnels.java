/* Stand-in for the maker's com.calnolio.base io API (see README): only what the objectbase calls. */
package com.calnolio.base.io.ram;

import java.io.IOException;
import java.util.Arrays;

/** Tunnels in memory. */
public final class RamTunnels {
    private RamTunnels() {
    }

    /** An empty tunnel to write to; start() reads what was written. */
    public static WRamTunnel of() {
        return new RamTunnel(new byte[256], 0);
    }

    /** A tunnel holding the bytes (not copied), to read directly or through start(). */
    public static WRamTunnel wrap(byte[] bytes) {
        return new RamTunnel(bytes, bytes.length);
    }

    /** Written bytes are appended; reading goes from its own position up to what was written. */
    private static final class RamTunnel implements WRamTunnel {
        private byte[] data;
        private int count;
        private int position;
        private boolean closed;

        RamTunnel(byte[] data, int count) {
            this.data = data;
            this.count = count;
        }

        @Override
        public void write(byte[] bytes, int offset, int length) throws IOException {
            checkOpen();
            if (count + length > data.length) {
                data = Arrays.copyOf(data, Math.max(count + length, 2 * data.length));
            }
            System.arraycopy(bytes, offset, data, count, length);
            count += length;
        }

        @Override
        public void flush() throws IOException {
            checkOpen();
        }

        @Override
        public int read(byte[] bytes, int offset, int length) throws IOException {
            checkOpen();
            if (length == 0) {
                return 0;
            }
            if (position == count) {
                return -1;
            }
            int n = Math.min(length, count - position);
            System.arraycopy(data, position, bytes, offset, n);
            position += n;
            return n;
        }

        /** Never blocks: the bytes written so far are all there will be for this reader. */
        @Override
        public boolean available() throws IOException {
            checkOpen();
            return position < count;
        }

        /** Works after close() too. */
        @Override
        public RRamTunnel start() {
            return new RamTunnel(Arrays.copyOf(data, count), count);
        }

        @Override
        public byte[] readRemaining() throws IOException {
            checkOpen();
            byte[] rest = Arrays.copyOfRange(data, position, count);
            position = count;
            return rest;
        }

        private void checkOpen() throws IOException {
            if (closed) {
                throw new IOException("tunnel closed: " + debugInfo());
            }
        }

        @Override
        public void close() {
            closed = true;
        }

        @Override
        public String debugInfo() {
            return "ram " + position + "/" + count;
        }
    }
}
