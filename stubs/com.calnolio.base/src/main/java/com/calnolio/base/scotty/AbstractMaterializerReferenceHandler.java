package com.calnolio.base.scotty;

public abstract class AbstractMaterializerReferenceHandler implements MaterializerReferenceHandler {
  @SuppressWarnings("unchecked") public <T> T get(int oid) throws java.io.IOException { return null; }
  public void injectBeamable(Beamable beamable, int oid) throws java.io.IOException {}
}
