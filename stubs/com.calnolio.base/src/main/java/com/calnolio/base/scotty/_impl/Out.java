/* Stand-in for the maker's com.calnolio.base scotty implementation (see README): not the maker's format. */
package com.calnolio.base.scotty._impl;

import com.calnolio.base.io.WByteTunnel;

import java.io.IOException;

/** Buffered primitive output of the encoding; the buffer goes to the tunnel on flush or when full. */
final class Out {
    private final WByteTunnel tunnel;
    private final CounterImpl<?> counter;
    private final byte[] buf = new byte[8192];
    private int len;

    Out(WByteTunnel tunnel, CounterImpl<?> counter) {
        this.tunnel = tunnel;
        this.counter = counter;
    }

    void u8(int b) throws IOException {
        counter.count(1);
        if (len == buf.length) {
            flush(false);
        }
        buf[len++] = (byte) b;
    }

    void bytes(byte[] b, int off, int n) throws IOException {
        counter.count(n);
        if (n > buf.length - len) {
            flush(false);
        }
        if (n > buf.length) {
            tunnel.write(b, off, n);
        } else {
            System.arraycopy(b, off, buf, len, n);
            len += n;
        }
    }

    /** Unsigned LEB128. */
    void varlong(long v) throws IOException {
        while ((v & ~0x7FL) != 0) {
            u8((int) (v & 0x7F) | 0x80);
            v >>>= 7;
        }
        u8((int) v);
    }

    void varint(int v) throws IOException {
        varlong(v & 0xffffffffL);
    }

    void zigzag(long v) throws IOException {
        varlong((v << 1) ^ (v >> 63));
    }

    void fixed64(long v) throws IOException {
        for (int i = 56; i >= 0; i -= 8) {
            u8((int) (v >>> i));
        }
    }

    /** Length in chars, then each char as a varint (lossless for every Java string). */
    void string(String s) throws IOException {
        varint(s.length());
        for (int i = 0; i < s.length(); i++) {
            varint(s.charAt(i));
        }
    }

    void flush(boolean tunnelToo) throws IOException {
        if (len > 0) {
            tunnel.write(buf, 0, len);
            len = 0;
        }
        if (tunnelToo) {
            tunnel.flush();
        }
    }
}
