/*
 * Reads snapshot entries from a sequence tunnel, one entry per read call. Each entry is decrypted,
 * turned into a particle tunnel and materialized by either a viewer-mode or a regular
 * materializer. One reference handler, made in the constructor, is supplied to every materializer,
 * so any state it holds carries across entries. A byte limit set through limit applies to every
 * later read, and bytes from successful extractions add up in readBytes. Closing the reader closes
 * the underlying tunnel.
 */
package com.calnolio.objectbase._internal;

import com.calnolio.base.crypto.CryptoFactory;
import com.calnolio.base.io.encrypted.EncryptedTunnels;
import com.calnolio.base.io.entry.REntryTunnel;
import com.calnolio.base.io.particle.ParticleTunnels;
import com.calnolio.base.io.particle.RParticleTunnel;
import com.calnolio.base.io.sequence.RSequenceTunnel;
import com.calnolio.base.io.sugar.IoFunction;
import com.calnolio.base.scotty.MaterializerSettings;
import com.calnolio.base.scotty.SafeMaterializer;
import com.calnolio.base.scotty.Scotty;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.objectbase.underthehood.viewer._impl.ViewerModeSafeMaterializer;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@EnhancedBySuperJava
final class SnapshotTunnelReader implements SnapshotReader {

    private final RSequenceTunnel tunnel;
    private final CryptoFactory.Lookup cryptoLookup;
    private final boolean viewerMode;
    private final AbstractObjectbase objectbase;

    /**
     * -1 means no limit has been set. Since limit accepts only zero or more, the reader cannot
     * return to unlimited once a limit is set.
     */
    private long limitBytes = -1;
    @NotNull
    private final SnapshotMaterializerReferenceHandler handler;
    private long readBytes;

    SnapshotTunnelReader(
            @NotNull RSequenceTunnel tunnel,
            @NotNull CryptoFactory.Lookup cryptoLookup,
            boolean viewerMode,
            @NotNull AbstractObjectbase objectbase
    ) {
        this.tunnel = tunnel;
        this.objectbase = objectbase;
        this.handler = new SnapshotMaterializerReferenceHandler(viewerMode);
        this.cryptoLookup = cryptoLookup;
        this.viewerMode = viewerMode;
    }

    @Override
    public void close() throws IOException {
        this.tunnel.close();
    }

    @Override
    public @Nullable <E> E read(@NotNull IoFunction<SafeMaterializer, E> extraction) throws IOException {
        // Returns null when the tunnel has no more entries, so a null result can also mean that
        // the extraction itself returned null.
        if (!tunnel.hasNext()) {
            return null;
        } else {
            REntryTunnel entryTunnel = tunnel.next();
            // The entry is decrypted with cryptoLookup first, and only then read as particles.
            RParticleTunnel particleTunnel = ParticleTunnels.read(
                    EncryptedTunnels.read(cryptoLookup, entryTunnel)
            );
            // The try-with-resources block closes the materializer after the value is returned or
            // an exception leaves the block.
            try (var materializer = (this.viewerMode
                    ? new ViewerModeSafeMaterializer(
                            particleTunnel,
                            objectbase.externalClassInformation,
                            objectbase.hugeBufferPerBufferCapacity
                    )
                : Scotty.newMaterializer(particleTunnel)
            )) {
                MaterializerSettings settings = MaterializerSettings.of()
                        .referenceHandlerSupplier(() -> handler);
                // The counter limit starts at 0 for every entry. It is replaced inside the
                // callback only when limit was called.
                materializer.counter().virtualBytesLimit(0);

                materializer.settings(settings);
                return objectbase.applyLimitEvaluateAndReturnValue(materializer, () -> {
                    if (this.limitBytes >= 0) {
                        materializer.counter().virtualBytesLimit(this.limitBytes);
                    }
                    final E returnValue = extraction.apply(materializer);
                    // Added only after extraction returns, so an entry whose extraction throws
                    // does not count toward getReadBytes.
                    this.readBytes += materializer.counter().totalVirtualBytes();
                    return returnValue;
                });
            }
        }
    }


    @Override
    public void limit(long l) {
        // Zero is accepted; any negative value throws.
        if (l < 0) throw new IllegalArgumentException("limit has to be greater than 0 but is " + l);
        this.limitBytes = l;
    }

    @Override
    public long getReadBytes() {
        return this.readBytes;
    }

    @Override
    public @NotNull String debugInfo() {
        return tunnel.debugInfo();
    }

    @Override
    public @NotNull SnapshotMaterializerReferenceHandler referenceHandler() {
        return handler;
    }
}
