package com.calnolio.base.scotty.underthehood;

import com.calnolio.base.scotty.BeamInfo;
public interface BeamableObjectReader {
  ValueReader position(String firstFieldName) throws java.io.IOException;
  void validate(Object instance, BeamInfo<?> beamInfo) throws java.io.IOException;
}
