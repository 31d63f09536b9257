package com.calnolio.base.scotty;

import java.util.function.Supplier;
public final class TransporterSettings {
  public enum Encoding { BINARY }
  public static TransporterSettings ofNewestVersion(Encoding e) { return null; }
  public TransporterSettings withReferenceHandlerSupplier(Supplier<? extends TransporterReferenceHandler> s) { return this; }
}
