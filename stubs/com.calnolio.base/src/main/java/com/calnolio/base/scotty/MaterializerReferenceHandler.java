package com.calnolio.base.scotty;

public interface MaterializerReferenceHandler {
  <T> T get(int oid) throws java.io.IOException;
  void injectBeamable(Beamable beamable, int oid) throws java.io.IOException;
}
