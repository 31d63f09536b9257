/* Stand-in for the maker's com.calnolio.base io API (see README): only what the objectbase calls. */
package com.calnolio.base.io.particle;

import com.calnolio.base.io.RByteTunnel;
import com.calnolio.base.io.WByteTunnel;

import java.io.IOException;

/** Particle tunnels over any byte stream. */
public final class ParticleTunnels {
    private ParticleTunnels() {
    }

    /** Writes straight through to the sink (no buffer); closing it closes the sink. */
    public static WParticleTunnel write(WByteTunnel sink) throws IOException {
        return new ParticleWriter(sink);
    }

    /** Reads ahead from the source; closing it closes the source. */
    public static RParticleTunnel read(RByteTunnel source) throws IOException {
        return new ParticleReader(source);
    }

    private static final class ParticleWriter implements WParticleTunnel {
        private final WByteTunnel sink;
        private boolean closed;

        ParticleWriter(WByteTunnel sink) {
            this.sink = sink;
        }

        @Override
        public void write(byte[] bytes, int offset, int length) throws IOException {
            checkOpen();
            sink.write(bytes, offset, length);
        }

        @Override
        public void flush() throws IOException {
            checkOpen();
            sink.flush();
        }

        private void checkOpen() throws IOException {
            if (closed) {
                throw new IOException("tunnel closed: " + debugInfo());
            }
        }

        @Override
        public void close() throws IOException {
            if (!closed) {
                closed = true;
                sink.close();
            }
        }

        @Override
        public String debugInfo() {
            return "particles > " + sink.debugInfo();
        }
    }

    private static final class ParticleReader implements RParticleTunnel {
        private final RByteTunnel source;
        private final byte[] buffer = new byte[8192];
        private int position;
        private int limit;
        private boolean ended;
        private boolean closed;

        ParticleReader(RByteTunnel source) {
            this.source = source;
        }

        /** Blocks until there are bytes in the buffer or the source ended. */
        private boolean fill() throws IOException {
            if (closed) {
                throw new IOException("tunnel closed: " + debugInfo());
            }
            while (position == limit && !ended) {
                int n = source.read(buffer, 0, buffer.length);
                if (n < 0) {
                    ended = true;
                } else {
                    position = 0;
                    limit = n;
                }
            }
            return position < limit;
        }

        @Override
        public boolean available() throws IOException {
            return fill();
        }

        @Override
        public int read(byte[] bytes, int offset, int length) throws IOException {
            if (length == 0) {
                return 0;
            }
            if (!fill()) {
                return -1;
            }
            int n = Math.min(length, limit - position);
            System.arraycopy(buffer, position, bytes, offset, n);
            position += n;
            return n;
        }

        @Override
        public void close() throws IOException {
            if (!closed) {
                closed = true;
                source.close();
            }
        }

        @Override
        public String debugInfo() {
            return "particles > " + source.debugInfo();
        }
    }
}
