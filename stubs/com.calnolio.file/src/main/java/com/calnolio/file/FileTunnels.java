/* Stand-in for the maker's com.calnolio.file module (see README): only what the objectbase calls. */
package com.calnolio.file;

import com.calnolio.base.io.OpenTunnelFailedException;
import com.calnolio.base.io.bytes.RRandomAccessByteTunnel;
import com.calnolio.base.io.bytes.WRandomAccessByteTunnel;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.StandardOpenOption;

/**
 * Byte tunnels over files, through a {@link FileChannel}: a thread interrupted while reading or
 * writing gets a ClosedByInterruptException, and the tunnel is closed.
 */
public final class FileTunnels {
    private static final int BUFFER_SIZE = 64 * 1024;
    private static final long RETRY_DELAY_MILLIS = 100;

    private FileTunnels() {
    }

    /**
     * Creates the file. An existing one is truncated only if callback.shallOverwrite agrees;
     * otherwise it is left untouched and this fails. A failed access is retried while
     * callback.shallRetryAccess agrees.
     */
    public static WRandomAccessByteTunnel create(FilePath file, ShallOverwriteFileCallback callback) throws OpenTunnelFailedException {
        boolean overwrite = false;
        while (true) {
            try {
                FileChannel channel = overwrite
                        ? FileChannel.open(file.jdkPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)
                        : FileChannel.open(file.jdkPath(), StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
                return new FileWriter(file, channel);
            } catch (FileAlreadyExistsException e) {
                try {
                    overwrite = callback.shallOverwrite(file);
                } catch (IOException callbackFailure) {
                    throw new OpenTunnelFailedException("file exists: " + file, callbackFailure);
                }
                if (!overwrite) {
                    throw new OpenTunnelFailedException("file exists and is not to be overwritten: " + file, e);
                }
            } catch (IOException e) {
                if (!callback.shallRetryAccess()) {
                    throw new OpenTunnelFailedException("cannot create " + file, e);
                }
                try {
                    Thread.sleep(RETRY_DELAY_MILLIS);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    throw new OpenTunnelFailedException("interrupted while retrying to create " + file, e);
                }
            }
        }
    }

    public static RRandomAccessByteTunnel read(FilePath file) throws IOException {
        return new FileReader(file, FileChannel.open(file.jdkPath(), StandardOpenOption.READ));
    }

    /** Buffers writes; flush() writes them out and forces them to the device. */
    private static final class FileWriter implements WRandomAccessByteTunnel {
        private final FilePath file;
        private final FileChannel channel;
        private final ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE);
        private volatile long written;
        private boolean closed;

        FileWriter(FilePath file, FileChannel channel) {
            this.file = file;
            this.channel = channel;
        }

        @Override
        public void write(byte[] bytes, int offset, int length) throws IOException {
            checkOpen();
            if (length > buffer.remaining()) {
                drain();
            }
            if (length >= buffer.capacity()) {
                writeFully(ByteBuffer.wrap(bytes, offset, length));
            } else {
                buffer.put(bytes, offset, length);
            }
            written += length;
        }

        private void drain() throws IOException {
            buffer.flip();
            writeFully(buffer);
            buffer.clear();
        }

        private void writeFully(ByteBuffer bytes) throws IOException {
            while (bytes.hasRemaining()) {
                channel.write(bytes);
            }
        }

        @Override
        public void flush() throws IOException {
            checkOpen();
            drain();
            channel.force(false);
        }

        private void checkOpen() throws IOException {
            if (closed) {
                throw new IOException("tunnel closed: " + debugInfo());
            }
        }

        /** Writes what is buffered unless the channel was closed already (e.g. by an interrupt). */
        @Override
        public void close() throws IOException {
            if (closed) {
                return;
            }
            closed = true;
            try {
                if (channel.isOpen()) {
                    drain();
                    channel.force(false);
                }
            } finally {
                channel.close();
            }
        }

        @Override
        public String debugInfo() {
            return "file " + file + " at " + written;
        }
    }

    private static final class FileReader implements RRandomAccessByteTunnel {
        private final FilePath file;
        private final FileChannel channel;
        private final ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE).flip();
        private volatile long position;
        private boolean closed;

        FileReader(FilePath file, FileChannel channel) {
            this.file = file;
            this.channel = channel;
        }

        @Override
        public int read(byte[] bytes, int offset, int length) throws IOException {
            if (closed) {
                throw new IOException("tunnel closed: " + debugInfo());
            }
            if (length == 0) {
                return 0;
            }
            if (!buffer.hasRemaining()) {
                if (length >= buffer.capacity()) {
                    int n = channel.read(ByteBuffer.wrap(bytes, offset, length));
                    position += Math.max(n, 0);
                    return n;
                }
                buffer.clear();
                int n = channel.read(buffer);
                buffer.flip();
                if (n < 0) {
                    return -1;
                }
            }
            int n = Math.min(length, buffer.remaining());
            buffer.get(bytes, offset, n);
            position += n;
            return n;
        }

        /** Also fine on a channel an interrupt closed. */
        @Override
        public void close() throws IOException {
            if (!closed) {
                closed = true;
                channel.close();
            }
        }

        @Override
        public String debugInfo() {
            return "file " + file + " at " + position;
        }
    }
}
