package com.calnolio.objectbase._internal;

import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.objectbase.ObjectbaseException;
import com.calnolio.objectbase.ObjectbaseOptions;

import org.jetbrains.annotations.NotNull;

/**
 * An objectbase that lives in memory only: no directory, no file and no write channel of its
 * own. Its data is gone once it is released.
 */
@EnhancedBySuperJava
public final class TransientObjectbase extends AbstractObjectbase {

    /**
     * The options are used as given, not copied.
     */
    public TransientObjectbase(@NotNull final ObjectbaseOptions options) throws ObjectbaseException {
        super(options, null);
        // No factory finishes a transient objectbase, so it is done here; the admin state stays
        // IDLE, which a following readDatabaseChannel or materialize needs.
        finishInitialization();
    }
}
