package com.calnolio.base.scotty.underthehood.objectbase;

public interface ObjectbasedCollection<CM> extends Objectbased {
  int _revision(); void _setRevision(int revision); void o_setRevision(int revision);
  Object[] _listeners(); void _setListeners(Object[] listeners);
}
