/* Stand-in for the maker's com.calnolio.base (see README): the AES-128 factory behind CryptoFactory.ofAes128. */
package com.calnolio.base.crypto;

import com.calnolio.base.io.RByteTunnel;
import com.calnolio.base.io.WByteTunnel;
import com.calnolio.base.io._impl.ByteTunnels;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128/GCM over a byte stream. Layout: an 8-byte random nonce prefix, then chunks of at most
 * 64 KiB plain text, each an int header (plain length, high bit set on the last chunk) and the
 * cipher text with its 16-byte tag. Chunk i uses the nonce prefix + i and the header as associated
 * data, so a wrong key, a changed, reordered or missing chunk fails the tag check, and data without
 * a last chunk is cut short.
 */
final class Aes128CryptoFactory extends CryptoFactory {
    private static final int CHUNK_SIZE = 64 * 1024;
    private static final int LAST_CHUNK = 0x80000000;
    private static final int PREFIX_LENGTH = 8;
    private static final int TAG_LENGTH = 16;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final SecretKeySpec key;
    private final int hint;

    Aes128CryptoFactory(Key128 key, int hint) {
        this.key = new SecretKeySpec(key.bytes(), "AES");
        this.hint = hint;
    }

    @Override
    public int hint() {
        return hint;
    }

    @Override
    public WByteTunnel encrypt(WByteTunnel sink) throws IOException {
        byte[] prefix = new byte[PREFIX_LENGTH];
        RANDOM.nextBytes(prefix);
        sink.write(prefix, 0, prefix.length);
        return new Encrypting(sink, prefix);
    }

    @Override
    public RByteTunnel decrypt(RByteTunnel source) throws IOException {
        return new Decrypting(source, ByteTunnels.readExactly(source, PREFIX_LENGTH));
    }

    /** Sets up cipher for chunk index with header as associated data. */
    private void init(Cipher cipher, int mode, byte[] prefix, int index, byte[] header) throws IOException {
        byte[] nonce = ByteBuffer.allocate(PREFIX_LENGTH + 4).put(prefix).putInt(index).array();
        try {
            cipher.init(mode, key, new GCMParameterSpec(TAG_LENGTH * 8, nonce));
        } catch (GeneralSecurityException e) {
            throw new IOException("cannot set up AES", e);
        }
        cipher.updateAAD(header);
    }

    private static Cipher newCipher() throws IOException {
        try {
            return Cipher.getInstance("AES/GCM/NoPadding");
        } catch (GeneralSecurityException e) {
            throw new IOException("AES/GCM is not available", e);
        }
    }

    private final class Encrypting implements WByteTunnel {
        private final WByteTunnel sink;
        private final byte[] prefix;
        private final Cipher cipher = newCipher();
        private final byte[] buffer = new byte[CHUNK_SIZE];
        private int count;
        private int index;
        private boolean closed;

        Encrypting(WByteTunnel sink, byte[] prefix) throws IOException {
            this.sink = sink;
            this.prefix = prefix;
        }

        @Override
        public void write(byte[] bytes, int offset, int length) throws IOException {
            checkOpen();
            while (length > 0) {
                if (count == buffer.length) {
                    writeChunk(false);
                }
                int n = Math.min(length, buffer.length - count);
                System.arraycopy(bytes, offset, buffer, count, n);
                count += n;
                offset += n;
                length -= n;
            }
        }

        /** Header and sealed chunk go out in one write, so the layer below sees whole chunks. */
        private void writeChunk(boolean last) throws IOException {
            byte[] header = ByteBuffer.allocate(4).putInt(count | (last ? LAST_CHUNK : 0)).array();
            init(cipher, Cipher.ENCRYPT_MODE, prefix, index++, header);
            byte[] out = new byte[4 + count + TAG_LENGTH];
            System.arraycopy(header, 0, out, 0, 4);
            try {
                cipher.doFinal(buffer, 0, count, out, 4);
            } catch (GeneralSecurityException e) {
                throw new IOException("cannot encrypt: " + debugInfo(), e);
            }
            count = 0;
            sink.write(out, 0, out.length);
        }

        @Override
        public void flush() throws IOException {
            checkOpen();
            if (count > 0) {
                writeChunk(false);
            }
            sink.flush();
        }

        private void checkOpen() throws IOException {
            if (closed) {
                throw new IOException("tunnel closed: " + debugInfo());
            }
        }

        @Override
        public void close() throws IOException {
            if (closed) {
                return;
            }
            closed = true;
            try {
                writeChunk(true);
            } finally {
                sink.close();
            }
        }

        @Override
        public String debugInfo() {
            return "aes hint 0x" + Integer.toHexString(hint) + " > " + sink.debugInfo();
        }
    }

    private final class Decrypting implements RByteTunnel {
        private final RByteTunnel source;
        private final byte[] prefix;
        private final Cipher cipher = newCipher();
        private byte[] plain = new byte[0];
        private int position;
        private int index;
        private boolean last;
        private boolean closed;

        Decrypting(RByteTunnel source, byte[] prefix) throws IOException {
            this.source = source;
            this.prefix = prefix;
        }

        @Override
        public int read(byte[] bytes, int offset, int length) throws IOException {
            if (closed) {
                throw new IOException("tunnel closed: " + debugInfo());
            }
            if (length == 0) {
                return 0;
            }
            while (position == plain.length) {
                if (last) {
                    return -1;
                }
                readChunk();
            }
            int n = Math.min(length, plain.length - position);
            System.arraycopy(plain, position, bytes, offset, n);
            position += n;
            return n;
        }

        private void readChunk() throws IOException {
            byte[] header = new byte[4];
            if (ByteTunnels.readFully(source, header, 0, 4) < 4) {
                throw new EOFException("encrypted data cut short: " + debugInfo());
            }
            int value = ByteBuffer.wrap(header).getInt();
            int length = value & ~LAST_CHUNK;
            if (length > CHUNK_SIZE) {
                throw new IOException("damaged encrypted data: " + debugInfo());
            }
            byte[] sealed = ByteTunnels.readExactly(source, length + TAG_LENGTH);
            init(cipher, Cipher.DECRYPT_MODE, prefix, index++, header);
            try {
                plain = cipher.doFinal(sealed);
            } catch (AEADBadTagException e) {
                throw new IOException("cannot decrypt (wrong key or damaged data): " + debugInfo(), e);
            } catch (GeneralSecurityException e) {
                throw new IOException("cannot decrypt: " + debugInfo(), e);
            }
            position = 0;
            last = (value & LAST_CHUNK) != 0;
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
            return "aes hint 0x" + Integer.toHexString(hint) + " > " + source.debugInfo();
        }
    }
}
