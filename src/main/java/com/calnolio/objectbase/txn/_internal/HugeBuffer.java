package com.calnolio.objectbase.txn._internal;

import com.calnolio.base.collection.list.IByteList;
import com.calnolio.base.collection.list.IList;
import com.calnolio.base.io.RByteTunnel;
import com.calnolio.base.io.WByteTunnel;
import com.calnolio.base.superjava.EnhancedBySuperJava;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An in-memory byte tunnel made of chunks of at most perBufferCapacity bytes each, so its size is
 * not limited by one array. Write it (e.g. through ParticleTunnels.write), close it, then read it
 * from the start through {@link #start()}; {@link #wrap} rebuilds a readable buffer from stored
 * chunks.
 */
@EnhancedBySuperJava
public final class HugeBuffer implements WByteTunnel, RByteTunnel {

    /** The same as the default of ObjectbaseOptions.hugeBufferPerBufferCapacity. */
    private static final int DEFAULT_PER_BUFFER_CAPACITY = 1000 * 1000 * 1000;

    /** A chunk grows up to perBufferCapacity, starting at this size. */
    private static final int INITIAL_CHUNK_SIZE = 256;

    private final int perBufferCapacity;
    /** Full chunks hold exactly perBufferCapacity bytes; only the last one may hold fewer. */
    private final List<byte[]> chunks;
    /** Bytes used in the last chunk. */
    private int lastChunkLength;
    private final boolean readOnly;
    private boolean closed;

    /** Read position: chunk index and offset within it. */
    private int readChunk;
    private int readOffset;

    private HugeBuffer(int perBufferCapacity, @NotNull List<byte[]> chunks, int lastChunkLength, boolean readOnly) {
        if (perBufferCapacity <= 0) {
            throw new IllegalArgumentException("perBufferCapacity must be positive but is " + perBufferCapacity);
        }
        this.perBufferCapacity = perBufferCapacity;
        this.chunks = chunks;
        this.lastChunkLength = lastChunkLength;
        this.readOnly = readOnly;
    }

    public static @NotNull HugeBuffer of() {
        return create(DEFAULT_PER_BUFFER_CAPACITY);
    }

    public static @NotNull HugeBuffer create(int perBufferCapacity) {
        return new HugeBuffer(perBufferCapacity, new ArrayList<>(), 0, false);
    }

    /**
     * A buffer to read the given chunks from the start, in order. more == null means one chunk.
     */
    public static @NotNull HugeBuffer wrap(@NotNull IByteList first, @Nullable IList<@NotNull IByteList> more, int perBufferCapacity) {
        List<byte[]> chunks = new ArrayList<>();
        chunks.add(first.toArray());
        if (more != null) {
            for (IByteList chunk : more) {
                chunks.add(chunk.toArray());
            }
        }
        return new HugeBuffer(perBufferCapacity, chunks, chunks.get(chunks.size() - 1).length, true);
    }

    /** At least 1, even for an empty buffer. */
    public int bufferCount() {
        return Math.max(1, chunks.size());
    }

    /** Chunk index as an immutable byte list. */
    public @NotNull IByteList buffer(int index) {
        if (chunks.isEmpty() && index == 0) {
            return IByteList.of();
        }
        return IByteList.of(Arrays.copyOf(chunks.get(index), chunkLength(index)));
    }

    /** A new reader of all bytes written so far, from position 0. */
    public @NotNull HugeBuffer start() {
        return new HugeBuffer(perBufferCapacity, chunks, lastChunkLength, true);
    }

    @Override
    public void write(byte[] bytes, int offset, int length) throws IOException {
        checkWritable();
        while (length > 0) {
            byte[] last = chunks.isEmpty() ? null : chunks.get(chunks.size() - 1);
            if (last == null || lastChunkLength == perBufferCapacity) {
                last = new byte[Math.min(perBufferCapacity, Math.max(INITIAL_CHUNK_SIZE, length))];
                chunks.add(last);
                lastChunkLength = 0;
            } else if (lastChunkLength == last.length) {
                // grow the last chunk, at most to perBufferCapacity
                last = Arrays.copyOf(last, (int) Math.min(perBufferCapacity, Math.max(2L * last.length, (long) lastChunkLength + length)));
                chunks.set(chunks.size() - 1, last);
            }
            int n = Math.min(length, last.length - lastChunkLength);
            System.arraycopy(bytes, offset, last, lastChunkLength, n);
            lastChunkLength += n;
            offset += n;
            length -= n;
        }
    }

    /** Nothing is buffered outside the chunks. */
    @Override
    public void flush() {
    }

    @Override
    public int read(byte[] bytes, int offset, int length) throws IOException {
        if (!readOnly) {
            throw new IOException("HugeBuffer is read through start()");
        }
        if (length == 0) {
            return 0;
        }
        int read = 0;
        while (read < length && readChunk < chunks.size()) {
            int chunkLength = chunkLength(readChunk);
            int n = Math.min(length - read, chunkLength - readOffset);
            System.arraycopy(chunks.get(readChunk), readOffset, bytes, offset + read, n);
            read += n;
            readOffset += n;
            if (readOffset == chunkLength) {
                readChunk++;
                readOffset = 0;
            }
        }
        return read == 0 ? -1 : read;
    }

    /** Closing only marks this view closed; the bytes stay readable through start(). */
    @Override
    public void close() {
        closed = true;
    }

    @Override
    public @NotNull String debugInfo() {
        long size = 0;
        for (int i = 0; i < chunks.size(); i++) {
            size += chunkLength(i);
        }
        return "HugeBuffer[" + size + " bytes in " + chunks.size() + " chunks" + (readOnly ? ", read " + readChunk + ":" + readOffset : "") + "]";
    }

    private int chunkLength(int index) {
        return index == chunks.size() - 1 ? lastChunkLength : chunks.get(index).length;
    }

    private void checkWritable() throws IOException {
        if (readOnly || closed) {
            throw new IOException("HugeBuffer is not writable: " + (readOnly ? "read view" : "closed"));
        }
    }
}
