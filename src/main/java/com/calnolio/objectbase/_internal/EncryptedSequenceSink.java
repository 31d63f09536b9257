package com.calnolio.objectbase._internal;

import com.calnolio.base.crypto.CryptoFactory;
import com.calnolio.base.io.WByteTunnel;
import com.calnolio.base.io.encrypted.EncryptedTunnels;
import com.calnolio.base.io.entry.WEntryTunnel;
import com.calnolio.base.io.particle.ParticleTunnels;
import com.calnolio.base.io.particle.WParticleTunnel;
import com.calnolio.base.io.sequence.WSequenceTunnel;
import com.calnolio.base.io.sugar.IoConsumer;
import com.calnolio.base.scotty.Scotty;
import com.calnolio.base.scotty.Transporter;
import com.calnolio.base.scotty.TransporterSettings;
import com.calnolio.base.scotty.underthehood.objectbase.ObjectbasedSolo;
import com.calnolio.base.superjava.EnhancedBySuperJava;

import java.io.IOException;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Writes one encrypted entry of a sequence tunnel per write call and counts the bytes beamed; the
 * write-side mirror of {@link SnapshotTunnelReader}.
 */
@EnhancedBySuperJava
final class EncryptedSequenceSink implements SnapshotWriter {

    private final WSequenceTunnel tunnel;
    private final CryptoFactory cryptoFactory;
    private final AbstractObjectbase objectbase;
    /** One handler serves every transporter of this sink. */
    private final SnapshotTransporterReferenceHandler handler = new SnapshotTransporterReferenceHandler(this);
    private final Set<ObjectbasedSolo<?, ?>> objectbasedSolos = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));
    private volatile long writtenBytes;
    /** Bytes of the entry being written; counted only once the entry is complete. */
    private long entryBytes;

    EncryptedSequenceSink(@NotNull WSequenceTunnel tunnel, @NotNull CryptoFactory cryptoFactory, @NotNull AbstractObjectbase objectbase) {
        this.tunnel = tunnel;
        this.cryptoFactory = cryptoFactory;
        this.objectbase = objectbase;
    }

    @Override
    public void write(@NotNull IoConsumer<Transporter> consumer) throws IOException {
        entryBytes = 0;
        // Closing the resources in reverse order appends the entry to the sequence as a whole.
        try (WEntryTunnel entry = tunnel.nextEntry();
             CountingTunnel counter = new CountingTunnel(EncryptedTunnels.write(cryptoFactory, entry));
             WParticleTunnel particleTunnel = ParticleTunnels.write(counter);
             Transporter transporter = Scotty.newTransporter(TransporterSettings
                     .ofNewestVersion(TransporterSettings.Encoding.BINARY)
                     .withReferenceHandlerSupplier(() -> handler), particleTunnel)) {
            objectbase.applyLimitAndEvaluate(transporter, () -> consumer.accept(transporter));
        } finally {
            handler.entryWritten();
        }
        writtenBytes += entryBytes;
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

    @Override
    public @NotNull Set<ObjectbasedSolo<?, ?>> objectbasedSolos() {
        return objectbasedSolos;
    }

    @Override
    public void addObjectbasedSolo(@NotNull ObjectbasedSolo<?, ?> objectbasedSolo) {
        objectbasedSolos.add(objectbasedSolo);
    }

    /** Passes bytes through and counts them in entryBytes. */
    private final class CountingTunnel implements WByteTunnel {
        private final WByteTunnel sink;

        CountingTunnel(@NotNull WByteTunnel sink) {
            this.sink = sink;
        }

        @Override
        public void write(byte[] bytes, int offset, int length) throws IOException {
            sink.write(bytes, offset, length);
            entryBytes += length;
        }

        @Override
        public void flush() throws IOException {
            sink.flush();
        }

        @Override
        public void close() throws IOException {
            sink.close();
        }

        @Override
        public String debugInfo() {
            return sink.debugInfo();
        }
    }
}
