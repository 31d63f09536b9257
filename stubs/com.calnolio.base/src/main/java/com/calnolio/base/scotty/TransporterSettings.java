/* Stand-in for the maker's com.calnolio.base scotty API (see README): only what the objectbase calls. */
package com.calnolio.base.scotty;

import java.util.function.Supplier;

/** Immutable settings of a transporter. */
public final class TransporterSettings {
    public enum Encoding { BINARY }

    public final Encoding encoding;
    /** Asked at the start of each object graph; a null supplier or handler means the default one. */
    public final Supplier<? extends TransporterReferenceHandler> referenceHandlerSupplier;

    private TransporterSettings(Encoding encoding, Supplier<? extends TransporterReferenceHandler> referenceHandlerSupplier) {
        this.encoding = encoding;
        this.referenceHandlerSupplier = referenceHandlerSupplier;
    }

    public static TransporterSettings ofNewestVersion(Encoding encoding) {
        return new TransporterSettings(encoding, null);
    }

    public TransporterSettings withReferenceHandlerSupplier(Supplier<? extends TransporterReferenceHandler> supplier) {
        return new TransporterSettings(encoding, supplier);
    }
}
