package com.calnolio.base.scotty.underthehood.objectbase;

/** Anything the objectbase stores under an object id (oid); 0 means none. */
public interface Objectbased {
  /** The oid; read and written only through {@link ObjectbaseTrojan}. */
  int _oid();
  void _oid(int oid);
  default boolean _isObjectbased() { return _oid() != 0; }
  void o_initTransientContent();
}
