package com.calnolio.base.scotty;

import com.calnolio.base.io.sugar.IoIntConsumer;
public abstract class TransporterReferenceHandler {
  protected TransporterReferenceHandler(int firstFreeOid) {}
  public abstract int presentBeamable(IoIntConsumer oidWriter, Beamable beamable) throws java.io.IOException;
  protected final int handleReference(IoIntConsumer oidWriter, Beamable beamable, int oid) throws java.io.IOException { return 0; }
}
