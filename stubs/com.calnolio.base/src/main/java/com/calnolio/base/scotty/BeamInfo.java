package com.calnolio.base.scotty;

import com.calnolio.base.scotty.underthehood.Type;
public class BeamInfo<T> {
  public final Type type = null;
  public static <T> BeamInfo<T> of(Class<T> c, int classId, int memberId) { return null; }
  public static <E extends Enum<E> & BeamableEnum> BeamInfo<E> ofEnum(Class<E> c, int classId, int memberId) { return null; }
  public BeamId beamId() { return null; }
  public void validate(T instance) {}
  public BeamInfo<T> added(String fieldName, Legacy.FieldLegacy legacy) { return this; }
  public BeamInfo<T> build() { return this; }
}
