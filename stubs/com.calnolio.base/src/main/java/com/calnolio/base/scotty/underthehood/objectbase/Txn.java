package com.calnolio.base.scotty.underthehood.objectbase;

public interface Txn {
  static Txn current() { return null; }
  static Txn currentOrNull() { return null; }
  default void registerToThread() {}
  default void deRegisterFromThread() {}
  Objectbase objectbase();
  void checkCanceled();
  int newTransientInstance(Objectbased transientObject);
}
