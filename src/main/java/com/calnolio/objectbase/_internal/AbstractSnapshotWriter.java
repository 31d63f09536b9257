package com.calnolio.objectbase._internal;

import com.calnolio.base.io.WByteTunnel;
import com.calnolio.base.io.particle.ParticleTunnels;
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
 * What the snapshot writers share: one reference handler for all their transporters, so an oid is
 * presented in full only once per stream, and the solos it records.
 */
@EnhancedBySuperJava
abstract class AbstractSnapshotWriter implements SnapshotWriter {

    private final AbstractObjectbase objectbase;
    private final SnapshotTransporterReferenceHandler handler = new SnapshotTransporterReferenceHandler(this);
    private final Set<ObjectbasedSolo<?, ?>> objectbasedSolos = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));

    AbstractSnapshotWriter(@NotNull final AbstractObjectbase objectbase) {
        this.objectbase = objectbase;
    }

    /** A transporter that writes particles to the sink; closing it closes the sink. */
    @NotNull
    final Transporter newTransporter(@NotNull final WByteTunnel sink) throws IOException {
        return Scotty.newTransporter(TransporterSettings.ofNewestVersion(TransporterSettings.Encoding.BINARY)
            .withReferenceHandlerSupplier(() -> handler), ParticleTunnels.write(sink));
    }

    /** Beams one entry through the transporter. */
    final void writeEntry(@NotNull final Transporter transporter, @NotNull final IoConsumer<Transporter> consumer) throws IOException {
        try {
            objectbase.applyLimitAndEvaluate(transporter, () -> consumer.accept(transporter));
        } finally {
            handler.entryWritten();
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

    /**
     * Passes the bytes on to the sink and counts them; closing it closes the sink, or only flushes
     * it if closeSink is false.
     */
    static final class CountingTunnel implements WByteTunnel {
        private final WByteTunnel sink;
        private final boolean closeSink;
        private volatile long count;

        CountingTunnel(@NotNull final WByteTunnel sink, final boolean closeSink) {
            this.sink = sink;
            this.closeSink = closeSink;
        }

        long count() {
            return count;
        }

        @Override
        public void write(final byte[] bytes, final int offset, final int length) throws IOException {
            sink.write(bytes, offset, length);
            count += length;
        }

        @Override
        public void flush() throws IOException {
            sink.flush();
        }

        @Override
        public void close() throws IOException {
            if (closeSink) {
                sink.close();
            } else {
                sink.flush();
            }
        }

        @Override
        public String debugInfo() {
            return sink.debugInfo();
        }
    }
}
