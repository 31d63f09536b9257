package com.calnolio.base.scotty.underthehood.objectbase;

public interface BeamableChangeManager {
  Object get(ObjectbasedBeamableObject object, int fieldIndex, Txn txn);
  void set(ObjectbasedBeamableObject object, int fieldIndex, Object value, Txn txn);
}
