package com.calnolio.objectbase._changes;

import com.calnolio.base.io.particle.ParticleTunnels;
import com.calnolio.base.io.particle.RParticleTunnel;
import com.calnolio.base.io.particle.WParticleTunnel;
import com.calnolio.base.scotty.SafeMaterializer;
import com.calnolio.base.scotty.Scotty;
import com.calnolio.base.scotty.Transporter;
import com.calnolio.base.scotty.TransporterSettings;
import com.calnolio.base.superjava.DeeplyImmutable;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.objectbase.Objectbase;
import com.calnolio.objectbase._internal.AbstractObjectbase;
import com.calnolio.objectbase._internal.ReferenceUtil;
import com.calnolio.objectbase.txn._internal.HugeBuffer;

import org.jetbrains.annotations.NotNull;

/**
 * A utility class to deeply clone entities.
 */
@EnhancedBySuperJava
public final class Cloner {

    private Cloner() {
    }

    /**
     * "Clones" the entity by writing it into a buffer and reading it again. Objects that are
     * not persistent, base singletons and deeply immutable objects are returned as they are.
     *
     * @param obj the object to clone
     * @return the deep clone, or the object itself if it is not cloned
     */
    @NotNull
    public static Object clone(@NotNull Object obj) {
        // Non-persistent objects and base singletons come back unchanged, so their identity is
        // preserved.
        if (!ReferenceUtil.isPersistentObject(obj) || ReferenceUtil.isBaseSingleton(obj)) {
            return obj;
        }

        // Deeply immutable objects can be shared, so no copy is made.
        if (obj instanceof DeeplyImmutable) {
            // optimization
            return obj;
        }

        try {
            // The clone is a round trip: the object is beamed into an in-memory buffer, then
            // materialized from it. Both steps require a current Objectbase.
            HugeBuffer buffer = HugeBuffer.of();

            try (WParticleTunnel tunnel = ParticleTunnels.write(buffer)) {
                // The newest binary format is used. The bytes exist only for this round trip and
                // are never stored.
                Transporter trans = Scotty.newTransporter(TransporterSettings.ofNewestVersion(TransporterSettings.Encoding.BINARY), tunnel);
                ((AbstractObjectbase) Objectbase.current()).applyLimitAndEvaluate(trans, () -> {
                    trans.startObjectGraph();
                    trans.beamValue(w -> w.writeAny(obj));
                    trans.endObjectGraph();
                });
            }

            // Reading starts only after the write tunnel is closed, and begins at the start of the
            // buffer.
            try (RParticleTunnel tunnel = ParticleTunnels.read(buffer.start())) {
                SafeMaterializer materializer = Scotty.newMaterializer(tunnel).counter().virtualBytesLimit(0L);
                return ((AbstractObjectbase) Objectbase.current()).applyLimitEvaluateAndReturnValue(
                        materializer, () -> {
                            materializer.startObjectGraph();
                            Object ret = materializer.materializeValue(b -> b.readAny());
                            materializer.endObjectGraph();

                            return ret;
                        });
            }
        } catch (Exception e) {
            // Any failure, checked or unchecked, surfaces as an IllegalStateException with the
            // cause attached.
            throw new IllegalStateException("Failed to clone Beamable", e);
        }
    }
}
