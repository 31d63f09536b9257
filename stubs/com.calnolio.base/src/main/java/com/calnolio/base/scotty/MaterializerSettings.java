/* Stand-in for the maker's com.calnolio.base scotty API (see README): only what the objectbase calls. */
package com.calnolio.base.scotty;

import java.util.function.Supplier;

/** Immutable settings of a materializer. */
public final class MaterializerSettings {
    /** Asked at the start of each object graph; a null handler means the default one. */
    public final Supplier<? extends MaterializerReferenceHandler> referenceHandlerSupplier;

    private MaterializerSettings(Supplier<? extends MaterializerReferenceHandler> referenceHandlerSupplier) {
        this.referenceHandlerSupplier = referenceHandlerSupplier;
    }

    /** Default settings: a fresh default reference handler per object graph. */
    public static MaterializerSettings of() {
        return new MaterializerSettings(() -> null);
    }

    public MaterializerSettings referenceHandlerSupplier(Supplier<? extends MaterializerReferenceHandler> supplier) {
        return new MaterializerSettings(supplier);
    }
}
