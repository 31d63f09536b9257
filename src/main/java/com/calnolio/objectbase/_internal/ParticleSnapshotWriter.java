package com.calnolio.objectbase._internal;

import com.calnolio.base.io.WByteTunnel;
import com.calnolio.base.io.particle.ParticleTunnels;
import com.calnolio.base.io.particle.WParticleTunnel;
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
import org.jetbrains.annotations.Nullable;

/**
 * Writes the entries of a write channel (header, objectbase, binding fixup, commit events, EOF)
 * into one particle tunnel, one object graph per write, through one transporter. Closing it
 * closes the tunnel, which tells the reader that the stream has ended.
 */
@EnhancedBySuperJava
final class ParticleSnapshotWriter implements SnapshotWriter {

    private final WParticleTunnel tunnel;
    private final AbstractObjectbase objectbase;
    private final SnapshotTransporterReferenceHandler handler = new SnapshotTransporterReferenceHandler(this);
    private final Set<ObjectbasedSolo<?, ?>> objectbasedSolos = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));
    private volatile long writtenBytes;
    @Nullable
    private Transporter transporter;

    ParticleSnapshotWriter(@NotNull final WParticleTunnel tunnel, @NotNull final AbstractObjectbase objectbase) {
        this.tunnel = tunnel;
        this.objectbase = objectbase;
    }

    @Override
    public void write(@NotNull final IoConsumer<Transporter> consumer) throws IOException {
        if (transporter == null) {
            // the transporter must not close the tunnel; close() does that
            transporter = Scotty.newTransporter(TransporterSettings.ofNewestVersion(TransporterSettings.Encoding.BINARY)
                .withReferenceHandlerSupplier(() -> handler), ParticleTunnels.write(new CountingTunnel()));
        }
        final Transporter current = transporter;
        try {
            objectbase.applyLimitAndEvaluate(current, () -> consumer.accept(current));
        } finally {
            handler.entryWritten();
        }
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

    @Override
    public void close() throws IOException {
        try {
            if (transporter != null) {
                transporter.close();
            }
        } finally {
            tunnel.close();
        }
    }

    @Override
    public @NotNull Set<ObjectbasedSolo<?, ?>> objectbasedSolos() {
        return objectbasedSolos;
    }

    @Override
    public void addObjectbasedSolo(@NotNull final ObjectbasedSolo<?, ?> objectbasedSolo) {
        objectbasedSolos.add(objectbasedSolo);
    }

    /** Passes the bytes on to the tunnel and counts them; closing it only flushes. */
    private final class CountingTunnel implements WByteTunnel {
        @Override
        public void write(final byte[] bytes, final int offset, final int length) throws IOException {
            tunnel.write(bytes, offset, length);
            writtenBytes += length;
        }

        @Override
        public void flush() throws IOException {
            tunnel.flush();
        }

        @Override
        public void close() throws IOException {
            tunnel.flush();
        }

        @Override
        public String debugInfo() {
            return tunnel.debugInfo();
        }
    }
}
