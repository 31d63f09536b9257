/* Stand-in for the maker's com.calnolio.base scotty API (see README): only what the objectbase calls. */
package com.calnolio.base.scotty;

import java.util.function.Supplier;

/** Immutable settings of a transporter. */
public final class TransporterSettings {
    public enum Encoding { BINARY }

    /** Asked at the start of each object graph; a null supplier or handler means the default one. */
    public final Supplier<? extends TransporterReferenceHandler> referenceHandlerSupplier;

    private TransporterSettings(Supplier<? extends TransporterReferenceHandler> referenceHandlerSupplier) {
        this.referenceHandlerSupplier = referenceHandlerSupplier;
    }

    /** BINARY is the only encoding. */
    public static TransporterSettings ofNewestVersion(Encoding encoding) {
        return new TransporterSettings(null);
    }

    public TransporterSettings withReferenceHandlerSupplier(Supplier<? extends TransporterReferenceHandler> supplier) {
        return new TransporterSettings(supplier);
    }
}
