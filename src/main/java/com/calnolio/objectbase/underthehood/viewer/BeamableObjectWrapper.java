package com.calnolio.objectbase.underthehood.viewer;

import com.calnolio.base.collection.iterate.ObjectIterator;
import com.calnolio.base.collection.list.IList;
import com.calnolio.base.scotty.BeamableObject;
import com.calnolio.base.scotty.underthehood.objectbase.ObjectbasedBeamableObject;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.objectbase.underthehood.viewer._impl.BeamableObjectWrapperImpl;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@EnhancedBySuperJava
public interface BeamableObjectWrapper extends ObjectbasedBeamableObject {

  /**
   * Returns the names of all fields of this object.
   */
  @NotNull
  IList<String> fields();

  /**
   * Returns length of the {@link #fields()}.
   */
  int fieldCount();

  /**
   * Returns class name of this objectbased object
   */
  @NotNull
  String className();

  /**
   * Returns the data of the field by its name.
   */
  @Nullable
  Object getFieldData(@NotNull String name);

  /**
   * Returns the data of the field by its index. The index needs to be in range by taking {@link #fieldCount()} into
   * account.
   *
   * @see #getFieldData
   */
  @Nullable
  Object getFieldData(int index);

  /**
   * Returns <code>true</code> for transient fields, and <code>false</code> for persistent ones.
   */
  boolean isTransientField(int index);

  /**
   * Sets the data of the field by its index.
   */
  void setFieldData(int index, @Nullable Object value);

  ObjectIterator<Object> valueIterator();

  /**
   * Wraps the given beamable object.
   */
  static BeamableObjectWrapper wrap(@NotNull BeamableObject obj) {
    return BeamableObjectWrapperImpl.wrap(obj);
  }

  /**
   * Accepts a Long or an Integer. A Long is truncated by intValue, e.g. 4294967297L gives 1. Null
   * throws NullPointerException, and other types throw ClassCastException.
   */
  static int getAsInt(Object o) {
    Objects.requireNonNull(o);
    return o instanceof Long ? ((Long) o).intValue() : (Integer) o;
  }

  /**
   * Unlike getAsInt, only a Long is accepted; an Integer throws ClassCastException.
   */
  static long getAsLong(Object o) {
    Objects.requireNonNull(o);
    return (Long) o;
  }
}
