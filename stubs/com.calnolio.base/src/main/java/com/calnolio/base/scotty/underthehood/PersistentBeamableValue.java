package com.calnolio.base.scotty.underthehood;

import com.calnolio.base.scotty.*;
import com.calnolio.base.scotty.underthehood.objectbase.ObjectbasedBeamableObject;
public abstract class PersistentBeamableValue implements ObjectbasedBeamableObject {
  public static final BeamInfo<PersistentBeamableValue> BEAM_INFO = null;
  protected PersistentBeamableValue() {}
  protected PersistentBeamableValue(BeamableObjectReader reader) throws java.io.IOException {}
  public static int _txn_staticFieldCount() { return 0; }
  public abstract BeamId beamId();
  public int _fieldCount() { return 0; }
  public String _getFieldNameInTunnel(int i) { return null; }
  public boolean _isTransientField(int i) { return false; }
  public Object _getFieldValue(int i) { return null; }
  public void _setFieldValue(int i, Object v) {}
  public boolean _isObjectbased() { return false; }
  public void o_initTransientContent() {}
}
