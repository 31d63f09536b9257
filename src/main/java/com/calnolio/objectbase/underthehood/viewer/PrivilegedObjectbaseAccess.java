package com.calnolio.objectbase.underthehood.viewer;

import com.calnolio.base.collection.list.IIntList;
import com.calnolio.base.collection.list.IList;
import com.calnolio.base.collection.list.IListBuilder;
import com.calnolio.base.scotty.BeamableObject;
import com.calnolio.base.scotty.underthehood.objectbase.ObjectbaseTrojan;
import com.calnolio.base.scotty.underthehood.objectbase.ObjectbasedBeamableObject;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.file.FilePath;
import com.calnolio.objectbase.Objectbase;
import com.calnolio.objectbase.ObjectbaseException;
import com.calnolio.objectbase.ObjectbaseOptions;
import com.calnolio.objectbase._internal.AbstractObjectbase;
import com.calnolio.objectbase._internal.FileBasedObjectbaseImpl;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Access spots to the database beneath that are internal in general
 */
@EnhancedBySuperJava
public final class PrivilegedObjectbaseAccess {
  /**
   * Static access only; no instances.
   */
  private PrivilegedObjectbaseAccess() { }

  /**
   * Returns List of Root object ids in the objectbase
   */
  public static IIntList getRootIds() {
    // Roots come from the objectbase current for the calling context.
    return IIntList.of(getCurrentObjectbase().getRoots().keys());
  }

  /**
   * Returns Object id of the given object.
   */
  public static int getOid(Object o) {
    return ObjectbaseTrojan._getOid(o);
  }

  /**
   * Returns Root object using a given root object id
   */
  @SuppressWarnings("unchecked")
  public static <T extends BeamableObject> T getRoot(int id) {
    // Unchecked cast: a wrong T only fails as ClassCastException where the result is used as T.
    return (T) getCurrentObjectbase().getRoot(id);
  }

  /**
   * Returns Number of fields per {@link BeamableObject}
   */
  public static int getFieldCount(BeamableObject obj) {
    // obj must be an ObjectbasedBeamableObject, else ClassCastException.
    return ((ObjectbasedBeamableObject) obj)._fieldCount();
  }

  /**
   * Returns Value of a specific field of this {@link BeamableObject}
   */
  public static Object getFieldValue(BeamableObject obj, int fieldIdx) {
    return ((ObjectbasedBeamableObject) obj)._getFieldValue(fieldIdx);
  }

  /**
   * Returns Field names per {@link BeamableObject} in the tunnel
   *
   */
  public static IList<String> getFieldNamesInTunnel(BeamableObject obj) {
    // The result has exactly getFieldCount entries, ordered by field index.
    final int fieldCount = getFieldCount(obj);
    final IListBuilder<String> namesInTunnel = IListBuilder.of();
    for (int i = 0; i < fieldCount; i++) {
      namesInTunnel.inject(getFieldNameInTunnel(obj, i));
    }
    return namesInTunnel.build();
  }

  /**
   * Returns the field name in the scotty's tunnel.
   */
  private static String getFieldNameInTunnel(final BeamableObject self, final int i) {
    return ((ObjectbasedBeamableObject) self)._getFieldNameInTunnel(i);
  }

  /**
   * Returns a new created objectbase in viewer mode out of the given path.
   * External class information is provided as additional to the objectbase.
   */
  public static Objectbase initFileBasedInViewerMode(
          @NotNull FilePath path,
          @NotNull ObjectbaseOptions options,
          @NotNull ExternalClassInformation extCi) throws InterruptedException, ObjectbaseException, IOException {
    return FileBasedObjectbaseImpl.createViewerModeObjectbaseFromFile(path, options, extCi);
  }

  // ############################################# internal

  private static AbstractObjectbase getCurrentObjectbase() {
    // Throws ClassCastException if the current objectbase is not an AbstractObjectbase.
    return (AbstractObjectbase) Objectbase.current();
  }
}
