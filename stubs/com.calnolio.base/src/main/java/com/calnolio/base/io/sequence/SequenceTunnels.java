/* Stand-in for the maker's com.calnolio.base io API (see README): only what the objectbase calls. */
package com.calnolio.base.io.sequence;

import com.calnolio.base.io.OpenTunnelFailedException;
import com.calnolio.base.io._impl.ByteTunnels;
import com.calnolio.base.io.bytes.RRandomAccessByteTunnel;
import com.calnolio.base.io.bytes.WRandomAccessByteTunnel;
import com.calnolio.base.io.entry.REntryTunnel;
import com.calnolio.base.io.entry.WEntryTunnel;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.NoSuchElementException;

/**
 * Sequences of entries over a byte tunnel. An entry is a run of chunks, each an int length (> 0)
 * and that many bytes, ended by a 0 length. So entries are streamed without knowing their size,
 * an unread rest is skipped chunk by chunk, and an entry cut short (no end mark) reads as an
 * EOFException. The data ending cleanly between two entries ends the sequence.
 */
public final class SequenceTunnels {
    private static final int CHUNK_SIZE = 64 * 1024;

    private SequenceTunnels() {
    }

    public static WSequenceTunnel create(WRandomAccessByteTunnel inner) throws OpenTunnelFailedException {
        return new SequenceWriter(inner);
    }

    public static RSequenceTunnel read(RRandomAccessByteTunnel inner) throws IOException {
        return new SequenceReader(inner);
    }

    private static final class SequenceWriter implements WSequenceTunnel {
        private final WRandomAccessByteTunnel inner;
        private EntryWriter open;
        private int entries;
        private boolean closed;

        SequenceWriter(WRandomAccessByteTunnel inner) {
            this.inner = inner;
        }

        @Override
        public WEntryTunnel nextEntry() throws IOException {
            checkOpen();
            if (open != null) {
                throw new IOException("the previous entry is not closed: " + debugInfo());
            }
            open = new EntryWriter();
            return open;
        }

        @Override
        public void flush() throws IOException {
            checkOpen();
            inner.flush();
        }

        private void checkOpen() throws IOException {
            if (closed) {
                throw new IOException("sequence closed: " + debugInfo());
            }
        }

        /** An entry still open stays without end mark, so it reads as cut short. */
        @Override
        public void close() throws IOException {
            if (!closed) {
                closed = true;
                inner.close();
            }
        }

        @Override
        public String debugInfo() {
            return "sequence of " + entries + " entries > " + inner.debugInfo();
        }

        private final class EntryWriter implements WEntryTunnel {
            private final byte[] buffer = new byte[CHUNK_SIZE];
            private int count;
            private boolean entryClosed;

            @Override
            public void write(byte[] bytes, int offset, int length) throws IOException {
                checkEntryOpen();
                if (length > buffer.length - count) {
                    writeBuffer();
                }
                if (length >= buffer.length) {
                    writeChunk(bytes, offset, length);
                } else {
                    System.arraycopy(bytes, offset, buffer, count, length);
                    count += length;
                }
            }

            private void writeBuffer() throws IOException {
                writeChunk(buffer, 0, count);
                count = 0;
            }

            private void writeChunk(byte[] bytes, int offset, int length) throws IOException {
                if (length > 0) {
                    ByteTunnels.writeInt(inner, length);
                    inner.write(bytes, offset, length);
                }
            }

            @Override
            public void flush() throws IOException {
                checkEntryOpen();
                writeBuffer();
                inner.flush();
            }

            private void checkEntryOpen() throws IOException {
                if (entryClosed) {
                    throw new IOException("entry closed: " + debugInfo());
                }
                checkOpen();
            }

            /** Writes the rest and the end mark. */
            @Override
            public void close() throws IOException {
                if (entryClosed) {
                    return;
                }
                entryClosed = true;
                checkOpen();
                writeBuffer();
                ByteTunnels.writeInt(inner, 0);
                open = null;
                entries++;
            }

            @Override
            public String debugInfo() {
                return "entry #" + entries + " of " + SequenceWriter.this.debugInfo();
            }
        }
    }

    private static final class SequenceReader implements RSequenceTunnel {
        private final RRandomAccessByteTunnel inner;
        private EntryReader current;
        /** The length of the first chunk of the next entry, read by hasNext; -1 if not read yet. */
        private int nextFirstChunk = -1;
        private boolean ended;
        private boolean closed;
        private int entries;

        SequenceReader(RRandomAccessByteTunnel inner) {
            this.inner = inner;
        }

        @Override
        public boolean hasNext() throws IOException {
            if (closed) {
                throw new IOException("sequence closed: " + debugInfo());
            }
            if (current != null) {
                current.skipRest();
                current.closed = true;
                current = null;
            }
            if (nextFirstChunk >= 0) {
                return true;
            }
            if (ended) {
                return false;
            }
            byte[] header = new byte[4];
            int n = ByteTunnels.readFully(inner, header, 0, 4);
            if (n == 0) {
                ended = true;
                return false;
            }
            if (n < 4) {
                throw new EOFException("sequence cut short: " + debugInfo());
            }
            nextFirstChunk = checkedChunkLength(ByteBuffer.wrap(header).getInt());
            return true;
        }

        @Override
        public REntryTunnel next() throws IOException {
            if (!hasNext()) {
                throw new NoSuchElementException("no more entries: " + debugInfo());
            }
            entries++;
            current = new EntryReader(nextFirstChunk);
            nextFirstChunk = -1;
            return current;
        }

        private int checkedChunkLength(int length) throws IOException {
            if (length < 0) {
                throw new IOException("damaged sequence: " + debugInfo());
            }
            return length;
        }

        @Override
        public void close() throws IOException {
            if (!closed) {
                closed = true;
                inner.close();
            }
        }

        @Override
        public String debugInfo() {
            return "sequence at entry #" + entries + " > " + inner.debugInfo();
        }

        private final class EntryReader implements REntryTunnel {
            /** Bytes left in the current chunk; 0 with finished means the end mark was read. */
            private int remaining;
            private boolean finished;
            /** Closed, or the sequence moved on. */
            private boolean closed;

            EntryReader(int firstChunk) {
                remaining = firstChunk;
                finished = firstChunk == 0;
            }

            @Override
            public int read(byte[] bytes, int offset, int length) throws IOException {
                if (closed) {
                    throw new IOException("entry closed: " + debugInfo());
                }
                return readData(bytes, offset, length);
            }

            private int readData(byte[] bytes, int offset, int length) throws IOException {
                if (length == 0) {
                    return 0;
                }
                while (remaining == 0) {
                    if (finished) {
                        return -1;
                    }
                    remaining = checkedChunkLength(ByteTunnels.readInt(inner));
                    finished = remaining == 0;
                }
                int n = inner.read(bytes, offset, Math.min(length, remaining));
                if (n < 0) {
                    throw new EOFException("entry cut short: " + debugInfo());
                }
                remaining -= n;
                return n;
            }

            void skipRest() throws IOException {
                byte[] scratch = new byte[8192];
                while (readData(scratch, 0, scratch.length) >= 0) {
                    // skipping
                }
            }

            /** Leaves the sequence open; the next hasNext() skips what was not read. */
            @Override
            public void close() {
                closed = true;
            }

            @Override
            public String debugInfo() {
                return "entry of " + SequenceReader.this.debugInfo();
            }
        }
    }
}
