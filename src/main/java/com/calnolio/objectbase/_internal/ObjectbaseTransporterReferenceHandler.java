/*
 * Assigns a reference number to each object as it is written. Shared singletons use their reserved
 * OID. BeamableEnum values get a new negative temporary OID from a per-instance counter.
 * Objectbased objects go to the subclass's presentObjectWithOid. Any other class throws
 * IllegalStateException. The order of the checks matters: a singleton is matched by identity
 * before any type test.
 */
package com.calnolio.objectbase._internal;

import com.calnolio.base.io.sugar.IoIntConsumer;
import com.calnolio.base.scotty.Beamable;
import com.calnolio.base.scotty.BeamableEnum;
import com.calnolio.base.scotty.TransporterReferenceHandler;
import com.calnolio.base.scotty.underthehood.objectbase.Objectbased;
import com.calnolio.base.sugar.Checks;
import com.calnolio.base.superjava.EnhancedBySuperJava;

import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;

/**
 * {@link TransporterReferenceHandler} for objectbase.
 */
@EnhancedBySuperJava
public abstract class ObjectbaseTransporterReferenceHandler extends TransporterReferenceHandler {

    /**
     * We start counting from -1 for each instance.<br>
     * This counter is concurrent-safe to be able to increase/decrease atomically.
     */
    private final AtomicInteger temporaryOidCounter = new AtomicInteger(0);

    protected ObjectbaseTransporterReferenceHandler() {
        // The argument 41 equals OIDController.MAX_RESERVED + 1.
        super(41);
    }

    public final int presentBeamable(@NotNull IoIntConsumer writer, @NotNull Beamable beamable) throws IOException {
        // Fails with NullPointerException before any lookup when beamable is null.
        Objects.requireNonNull(beamable);
        final int oid = ReferenceUtil.getBaseSingletonOidOrZero(beamable);
        if (oid != 0) {
            //base singletons are always handled as references to their reserved oid
            return handleReference(writer, beamable, oid);
        }
        if (beamable instanceof BeamableEnum) {
            // Each enum reference takes a new temporary OID, so presenting the same enum value
            // twice gives two different negative numbers.
            return handleReference(writer, beamable, nextTemporaryOid());
        }
        if (beamable instanceof Objectbased) {
            return presentObjectWithOid(writer, (Objectbased) beamable);
        }

        throw new IllegalStateException("presentBeamable() called for unrecognized object class " + beamable.getClass().getName());
    }

    protected abstract int presentObjectWithOid(@NotNull IoIntConsumer writer, @NotNull Objectbased object) throws IOException;


    /**
     * The counter starts at 0, so successive calls return -1, -2, -3 and so on. The check refuses
     * to go on once the counter reaches Integer.MIN_VALUE, where decrementAndGet would wrap around
     * to Integer.MAX_VALUE.
     */
    private int nextTemporaryOid() {
        Checks.checkState(temporaryOidCounter.get() != Integer.MIN_VALUE, "OID for temporary objects exceeded");
        return temporaryOidCounter.decrementAndGet();
    }
}
