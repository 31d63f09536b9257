package com.calnolio.base.scotty;

import java.util.function.Supplier;
public final class MaterializerSettings {
  public final Supplier<? extends MaterializerReferenceHandler> referenceHandlerSupplier = null;
  public static MaterializerSettings of() { return null; }
  public MaterializerSettings referenceHandlerSupplier(Supplier<? extends MaterializerReferenceHandler> s) { return this; }
}
