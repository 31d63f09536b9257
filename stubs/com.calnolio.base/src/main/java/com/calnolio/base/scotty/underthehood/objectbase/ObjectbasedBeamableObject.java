package com.calnolio.base.scotty.underthehood.objectbase;

import com.calnolio.base.scotty.*;
public interface ObjectbasedBeamableObject extends Objectbased, BeamableObject {
  int _fieldCount(); String _getFieldNameInTunnel(int index); boolean _isTransientField(int index);
  Object _getFieldValue(int index); void _setFieldValue(int index, Object value);
}
