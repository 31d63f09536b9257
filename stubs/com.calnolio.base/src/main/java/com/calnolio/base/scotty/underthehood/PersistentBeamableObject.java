package com.calnolio.base.scotty.underthehood;

import com.calnolio.base.scotty.*;
import com.calnolio.base.scotty.underthehood.objectbase.ObjectbasedBeamableObject;
public abstract class PersistentBeamableObject implements ObjectbasedBeamableObject {
  public static final BeamInfo<PersistentBeamableObject> BEAM_INFO = null;
  protected PersistentBeamableObject() {}
  protected PersistentBeamableObject(BeamableObjectReader reader) throws java.io.IOException {}
  public abstract BeamId beamId();
  public int _fieldCount() { return 0; }
  public String _getFieldNameInTunnel(int i) { return null; }
  public boolean _isTransientField(int i) { return false; }
  public Object _getFieldValue(int i) { return null; }
  public void _setFieldValue(int i, Object v) {}
  public boolean _isObjectbased() { return false; }
  public void o_initTransientContent() {}
}
