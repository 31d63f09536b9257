package com.calnolio.objectbase._internal;

import com.calnolio.base.io.particle.WParticleTunnel;
import com.calnolio.base.io.sugar.IoConsumer;
import com.calnolio.base.scotty.Transporter;
import com.calnolio.base.superjava.EnhancedBySuperJava;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Writes the entries of a write channel (header, objectbase, binding fixup, commit events, EOF)
 * into one particle tunnel, one object graph per write, through one transporter. Closing it
 * closes the tunnel, which tells the reader that the stream has ended.
 */
@EnhancedBySuperJava
final class ParticleSnapshotWriter extends AbstractSnapshotWriter {

    private final WParticleTunnel tunnel;
    /** Its closing only flushes the tunnel; close() closes it. */
    private final CountingTunnel counter;
    @Nullable
    private Transporter transporter;

    ParticleSnapshotWriter(@NotNull final WParticleTunnel tunnel, @NotNull final AbstractObjectbase objectbase) {
        super(objectbase);
        this.tunnel = tunnel;
        this.counter = new CountingTunnel(tunnel, false);
    }

    @Override
    public void write(@NotNull final IoConsumer<Transporter> consumer) throws IOException {
        if (transporter == null) {
            transporter = newTransporter(counter);
        }
        writeEntry(transporter, consumer);
    }

    @Override
    public void flush() throws IOException {
        tunnel.flush();
    }

    @Override
    public long getWrittenBytes() {
        return counter.count();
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
}
