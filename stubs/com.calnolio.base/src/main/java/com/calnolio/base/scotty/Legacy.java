package com.calnolio.base.scotty;

public interface Legacy {
  @FunctionalInterface interface FieldLegacy { Object supplyValue(FieldValuesAccess access); }
  interface FieldValuesAccess {}
}
