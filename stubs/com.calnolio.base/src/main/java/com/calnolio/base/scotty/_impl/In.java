/* Stand-in for the maker's com.calnolio.base scotty implementation (see README): not the maker's format. */
package com.calnolio.base.scotty._impl;

import com.calnolio.base.io.RByteTunnel;
import com.calnolio.base.io.particle.RParticleTunnel;

import java.io.EOFException;
import java.io.IOException;

/**
 * Primitive input of the encoding. It reads no byte ahead of what it needs (a live tunnel may not
 * have more yet), except the one byte that peek() looks at.
 */
final class In {
    private static final int NONE = -2;
    private final RByteTunnel tunnel;
    private final CounterImpl<?> counter;
    private final byte[] one = new byte[1];
    private int peeked = NONE;

    In(RByteTunnel tunnel, CounterImpl<?> counter) {
        this.tunnel = tunnel;
        this.counter = counter;
    }

    private int raw() throws IOException {
        int n;
        while ((n = tunnel.read(one, 0, 1)) == 0) {
            Thread.onSpinWait();
        }
        if (n < 0) {
            return -1;
        }
        count(1);
        return one[0] & 0xff;
    }

    private void count(int n) throws IOException {
        if (counter != null) {
            counter.count(n);
        }
    }

    /** The next byte, or -1 at the end. */
    int next() throws IOException {
        if (peeked != NONE) {
            int p = peeked;
            peeked = NONE;
            return p;
        }
        return raw();
    }

    int peek() throws IOException {
        if (peeked == NONE) {
            peeked = raw();
        }
        return peeked;
    }

    int u8() throws IOException {
        int b = next();
        if (b < 0) {
            throw new EOFException("unexpected end of " + tunnel.debugInfo());
        }
        return b;
    }

    void fully(byte[] b, int off, int len) throws IOException {
        if (len > 0 && peeked != NONE) {
            b[off++] = (byte) u8();
            len--;
        }
        while (len > 0) {
            int n = tunnel.read(b, off, len);
            if (n < 0) {
                throw new EOFException("unexpected end of " + tunnel.debugInfo());
            }
            count(n);
            off += n;
            len -= n;
        }
    }

    long varlong() throws IOException {
        long v = 0;
        for (int shift = 0; shift < 64; shift += 7) {
            int b = u8();
            v |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return v;
            }
        }
        throw new IOException("malformed number in " + tunnel.debugInfo());
    }

    int varint() throws IOException {
        long v = varlong();
        if (v >>> 32 != 0) {
            throw new IOException("malformed int in " + tunnel.debugInfo());
        }
        return (int) v;
    }

    /** A non-negative varint, e.g. a length. */
    int size() throws IOException {
        int n = varint();
        if (n < 0) {
            throw new IOException("malformed size in " + tunnel.debugInfo());
        }
        return n;
    }

    long zigzag() throws IOException {
        long v = varlong();
        return (v >>> 1) ^ -(v & 1);
    }

    long fixed64() throws IOException {
        long v = 0;
        for (int i = 0; i < 8; i++) {
            v = (v << 8) | u8();
        }
        return v;
    }

    String string() throws IOException {
        int n = size();
        StringBuilder sb = new StringBuilder(Math.min(n, 1 << 16));
        for (int i = 0; i < n; i++) {
            sb.append((char) varint());
        }
        return sb.toString();
    }

    boolean available() throws IOException {
        if (peeked != NONE) {
            return peeked >= 0;
        }
        return tunnel instanceof RParticleTunnel p ? p.available() : peek() >= 0;
    }

    void close() throws IOException {
        tunnel.close();
    }

    String debugInfo() {
        return tunnel.debugInfo();
    }
}
