package com.calnolio.base.scotty.underthehood;

import com.calnolio.base.scotty.*;
import java.io.IOException;
public interface ValueWriter {
  ValueWriter writeBoolean(boolean v) throws IOException;
  ValueWriter writeByte(byte v) throws IOException;
  ValueWriter writeInt(int v) throws IOException;
  ValueWriter writeIntObject(Integer v) throws IOException;
  ValueWriter writeLong(long v) throws IOException;
  ValueWriter writeDouble(double v) throws IOException;
  ValueWriter writeString(String v) throws IOException;
  ValueWriter writeAny(Object v) throws IOException;
  ValueWriter writeBeamable(Beamable v) throws IOException;
  ValueWriter writeBeamable(Beamable v, GenericWriter<?>... typeArgumentWriters) throws IOException;
  ValueWriter writeBeamableParticle(BeamableParticle v) throws IOException;
}
