/*
 * Reads object graphs back from a particle tunnel. The first read creates one materializer, either
 * the viewer-mode one or the standard one depending on the objectbase, connects it to the shared
 * reference handler and sets its byte limit to 0. Each read then applies the configured limit,
 * runs the caller's extraction inside the objectbase's limit-and-evaluate wrapper and records the
 * materializer's running total, so limit and getReadBytes refer to the whole stream. close closes
 * the materializer, and then the tunnel even if that failed.
 */
package com.calnolio.objectbase._internal;

import com.calnolio.base.io.particle.RParticleTunnel;
import com.calnolio.base.io.sugar.IoFunction;
import com.calnolio.base.scotty.MaterializerSettings;
import com.calnolio.base.scotty.SafeMaterializer;
import com.calnolio.base.scotty.Scotty;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.objectbase.underthehood.viewer._impl.ViewerModeSafeMaterializer;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads the entries a {@link ParticleSnapshotWriter} wrote, one object graph per read, through one
 * materializer over the particle tunnel. The byte limit and the read bytes count for the whole
 * stream.
 */
@EnhancedBySuperJava
final class ParticleSnapshotReader implements SnapshotReader {

    private final RParticleTunnel tunnel;
    private final AbstractObjectbase objectbase;
    private final SnapshotMaterializerReferenceHandler handler;
    /** -1 means no limit. */
    private long limitBytes = -1;
    /**
     * Overwritten after each successful extraction with the materializer's total; a failed
     * extraction leaves the previous value.
     */
    private long readBytes;
    @Nullable
    private SafeMaterializer materializer;

    ParticleSnapshotReader(@NotNull final RParticleTunnel tunnel, @NotNull final AbstractObjectbase objectbase) {
        this.tunnel = tunnel;
        this.objectbase = objectbase;
        // One handler for the reader's whole life, used by every graph read and exposed through
        // referenceHandler.
        this.handler = new SnapshotMaterializerReferenceHandler(objectbase.isViewerMode());
    }

    /**
     * Hands the materializer to the extraction, which checks itself whether another graph follows.
     */
    @Override
    public @Nullable <E> E read(@NotNull final IoFunction<SafeMaterializer, E> extraction) throws IOException {
        final SafeMaterializer m = materializer();
        return objectbase.applyLimitEvaluateAndReturnValue(m, () -> {
            // Applied again on every read, so a limit() call between reads affects the next read.
            if (limitBytes >= 0) {
                m.counter().virtualBytesLimit(limitBytes);
            }
            final E value = extraction.apply(m);
            readBytes = m.counter().totalVirtualBytes();
            return value;
        });
    }

    @NotNull
    private SafeMaterializer materializer() throws IOException {
        if (materializer == null) {
            // Viewer mode uses ViewerModeSafeMaterializer with the objectbase's external class
            // information and buffer capacity; otherwise Scotty's standard materializer is used.
            materializer = objectbase.isViewerMode()
                ? new ViewerModeSafeMaterializer(tunnel, objectbase.externalClassInformation, objectbase.hugeBufferPerBufferCapacity)
                : Scotty.newMaterializer(tunnel);
            materializer.settings(MaterializerSettings.of().referenceHandlerSupplier(() -> handler));
            // Stays 0 unless limit() has set a value of 0 or more, which read then applies.
            materializer.counter().virtualBytesLimit(0);
        }
        return materializer;
    }

    @Override
    public void limit(final long limitBytes) {
        // Only negative values are rejected, and 0 is accepted; once a limit is set, the reader
        // cannot go back to -1.
        if (limitBytes < 0) {
            throw new IllegalArgumentException("limit has to be greater than 0 but is " + limitBytes);
        }
        this.limitBytes = limitBytes;
    }

    @Override
    public long getReadBytes() {
        return readBytes;
    }

    @Override
    public @NotNull String debugInfo() {
        return tunnel.debugInfo();
    }

    @Override
    public void close() throws IOException {
        try {
            // A reader that never read has no materializer, so only the tunnel is closed.
            if (materializer != null) {
                materializer.close();
            }
        } finally {
            // In finally, so the tunnel is closed even if closing the materializer threw.
            tunnel.close();
        }
    }

    @Override
    public @NotNull SnapshotMaterializerReferenceHandler referenceHandler() {
        return handler;
    }
}
