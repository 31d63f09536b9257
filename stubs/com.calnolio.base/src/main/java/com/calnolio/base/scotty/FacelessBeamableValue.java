package com.calnolio.base.scotty;

import com.calnolio.base.scotty.underthehood.BeamableObjectReader;
public abstract class FacelessBeamableValue implements Beamable {
  public static final BeamInfo<FacelessBeamableValue> BEAM_INFO = null;
  protected FacelessBeamableValue() {}
  protected FacelessBeamableValue(BeamableObjectReader reader) throws java.io.IOException {}
  public BeamId beamId() { return null; }
}
