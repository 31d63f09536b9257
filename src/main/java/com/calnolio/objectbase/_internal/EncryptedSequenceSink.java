package com.calnolio.objectbase._internal;

import com.calnolio.base.crypto.CryptoFactory;
import com.calnolio.base.io.encrypted.EncryptedTunnels;
import com.calnolio.base.io.entry.WEntryTunnel;
import com.calnolio.base.io.sequence.WSequenceTunnel;
import com.calnolio.base.io.sugar.IoConsumer;
import com.calnolio.base.scotty.Transporter;
import com.calnolio.base.superjava.EnhancedBySuperJava;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Writes one encrypted entry of a sequence tunnel per write call and counts the bytes beamed; the
 * write-side mirror of {@link SnapshotTunnelReader}.
 */
@EnhancedBySuperJava
final class EncryptedSequenceSink extends AbstractSnapshotWriter {

    private final WSequenceTunnel tunnel;
    private final CryptoFactory cryptoFactory;
    private volatile long writtenBytes;

    EncryptedSequenceSink(@NotNull WSequenceTunnel tunnel, @NotNull CryptoFactory cryptoFactory, @NotNull AbstractObjectbase objectbase) {
        super(objectbase);
        this.tunnel = tunnel;
        this.cryptoFactory = cryptoFactory;
    }

    @Override
    public void write(@NotNull IoConsumer<Transporter> consumer) throws IOException {
        final CountingTunnel counter;
        // Closing the entry appends it to the sequence as a whole; its bytes count only after that.
        try (WEntryTunnel entry = tunnel.nextEntry()) {
            counter = new CountingTunnel(EncryptedTunnels.write(cryptoFactory, entry), true);
            try (counter; Transporter transporter = newTransporter(counter)) {
                writeEntry(transporter, consumer);
            }
        }
        writtenBytes += counter.count();
    }

    @Override
    public void flush() throws IOException {
        tunnel.flush();
    }

    @Override
    public long getWrittenBytes() {
        return writtenBytes;
    }

    @Override
    public @NotNull String debugInfo() {
        return tunnel.debugInfo();
    }

    /** Closes the sequence tunnel; its owner may close it again. */
    @Override
    public void close() throws IOException {
        tunnel.close();
    }
}
