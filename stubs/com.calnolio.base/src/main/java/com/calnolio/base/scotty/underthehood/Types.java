package com.calnolio.base.scotty.underthehood;

public final class Types { private Types(){}
  public static final Type STRING = null, LONG = null, INT = null, BOOLEAN = null;
  public static Type nullable(Type t) { return null; }
  public static Type generified(Type raw, Type... typeArguments) { return null; }
}
