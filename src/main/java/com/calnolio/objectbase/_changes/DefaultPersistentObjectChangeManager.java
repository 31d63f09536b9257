package com.calnolio.objectbase._changes;

import com.calnolio.base.collection.set.ISet;
import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.underthehood.ValueReader;
import com.calnolio.base.scotty.underthehood.ValueWriter;
import com.calnolio.base.scotty.underthehood.objectbase.BeamableChangeManager;
import com.calnolio.base.scotty.underthehood.objectbase.ObjectbaseTrojan;
import com.calnolio.base.scotty.underthehood.objectbase.ObjectbasedBeamableObject;
import com.calnolio.base.scotty.underthehood.objectbase.Txn;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.objectbase._internal.AbstractObjectbase;
import com.calnolio.objectbase._internal.Revision;
import com.calnolio.objectbase.txn._internal.AbstractTxn;
import com.calnolio.objectbase.txn._internal.WriteTxnImpl;
import com.calnolio.objectbase.underthehood.viewer._impl.BeamableObjectWrapperImpl;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Manages in-memory changes to persistent objects (including new objects). */
@EnhancedBySuperJava
public final class DefaultPersistentObjectChangeManager
    extends AbstractMutableChangeManager<ObjectbasedBeamableObject, BeamableFieldChanges>
    implements BeamableChangeManager {

  /**
   * Format 6: applyChangeBody reads each field as an int index. Any other supported format reads a
   * field name instead.
   */
  private static final int INDEX_TAG = 6;
  /**
   * This is the format returned by getFormatVersion, so beamChangeBody writes it, and it carries
   * field names, not indices.
   */
  private static final int FIELD_NAME_TAG = 17;

  /**
   * Stands for an explicit null inside a change set. A null slot there means "unchanged", so the
   * two must not be confused.
   */
  static final Object NULL_MARKER = new Object();

  /** Per beam id, maps the names of the fields to their indices. */
  private final Map<BeamId, Map<String, Integer>> fieldIndexCache = new ConcurrentHashMap<>();

  /**
   * Reads through this object's pending changes at the txn's revision and falls back to the
   * object's own field.
   */
  @Override
  public @Nullable Object get(ObjectbasedBeamableObject object, int index, Txn tx) {
    // The txn must be an AbstractTxn, otherwise the cast throws ClassCastException.
    AbstractTxn txn = (AbstractTxn) tx;
    var changes = getChanges(ObjectbaseTrojan._getOid(object));
    return readFieldValue(object, index, txn.getRevision(), changes);
  }

  /**
   * New objects are written in place. Existing objects get a change entry that is dropped again if
   * the value returns to the base value.
   */
  @Override
  public void set(ObjectbasedBeamableObject object, int index, @Nullable Object value, Txn tx) {
    AbstractTxn txn = (AbstractTxn) tx;

    // in case of a new object we simply write to the object directly
    if (txn.isNewObject(object)) {
      object._setFieldValue(index, value);

    } else {
      // otherwise we'll have to register changes
      var changes = getChanges(ObjectbaseTrojan._getOid(object));

      // Compared against the base revision, so setting a field back to its original value cancels
      // the change instead of recording a no-op.
      var previousValue = readFieldValue(object, index, txn.getBaseRevision(), changes);
      if (valuesEqual(value, previousValue)) {
        // in case of a no-op we simply remove the change for that index
        if (changes != null) {
          changes.removeFieldValue(txn.getRevision(), index);
          removeIfEmpty(object, changes);
          if (changes.isEmpty(txn.getRevision())) {
            // if there are no more changes for the object, de-register the object from the txn
            txn.deRegisterChange(object);
            // Cleared so the call below reports that the object no longer has pending changes.
            changes = null;
          }
        }

      } else {
        // for an actual change, ensure a change object exists
        int fieldCount = object._fieldCount();
        if (changes == null) {
          changes = new BeamableFieldChanges(fieldCount);
          putChanges(ObjectbaseTrojan._getOid(object), changes, txn);
        }
        // apply the change (a null value is stored as the marker)
        changes.setFieldValue(txn.getRevision(), index, value == null ? NULL_MARKER : value, fieldCount);
      }

      // The flag tells the txn whether the object still carries changes after this set.
      txn.checkLockAndRegisterChange(object, changes != null);
    }
  }

  /**
   * Layout: a count, then one name/value pair per changed non-transient field. The count must
   * equal the pairs written, or applyChangeBody reads out of step.
   */
  @Override
  void beamChangeBody(@NotNull ObjectbasedBeamableObject obj, @NotNull Revision rev, @NotNull WriteTxnImpl<?> txn, @NotNull ValueWriter writer, @NotNull BeamableFieldChanges changes) throws IOException {
    var fieldValues = changes.getFieldValues(rev);

    // A first pass is needed because the count is written before the pairs.
    var fieldCount = 0;
    for (var idx = 0; idx < fieldValues.length; idx++) {
      if (fieldValues[idx] != null) {
        if (!obj._isTransientField(idx)) {
          fieldCount++;
        }
      }
    }

    // number of changes
    writer.writeInt(fieldCount);

    // field names and values
    var transientFieldHasBeenSet = false;
    for (var idx = 0; idx < fieldValues.length; idx++) {
      var value = fieldValues[idx];
      // skip fields without changes
      if (value == null) {
        continue;
      }
      if (obj._isTransientField(idx)) {
        transientFieldHasBeenSet = true;
      } else {
        String fieldName = obj._getFieldNameInTunnel(idx);
        writer.writeString(fieldName);
        // The marker goes on the wire as a plain null.
        writer.writeAny(value == NULL_MARKER ? null : value);
      }
    }

    // re-initialize the transient content if a transient field was changed
    if (transientFieldHasBeenSet) {
      // Run once after the loop, however many transient fields changed.
      obj.o_initTransientContent();
    }
  }

  /**
   * Each value is routed through set, so no-op detection, lock checks and change registration
   * apply as for a local edit.
   */
  @Override
  void applyChangeBody(int version, @NotNull ObjectbasedBeamableObject object, @NotNull ValueReader reader, @NotNull WriteTxnImpl<?> txn) throws IOException {
    var fieldCount = reader.readInt();
    var ob = txn.objectbase();
    for (var idx = 0; idx < fieldCount; idx++) {
      final int fieldIndex;
      if (version == INDEX_TAG) {
        fieldIndex = reader.readInt();
      } else {
        var fieldName = reader.readString();

        // if we have an object wrapper, we have to map field names via the external class info
        if (object instanceof BeamableObjectWrapperImpl wrapper) {
          // Wrapper field maps are built once per wrapped beam id. Unknown names fail with
          // IOException.
          Integer index = fieldIndexCache.computeIfAbsent(wrapper.wrappedBeamId(), k -> buildWrapperFieldIndex(ob, wrapper)).get(fieldName);
          if (index == null) {
            throw new IOException("Unknown field name " + fieldName);
          }
          fieldIndex = index;

        } else {
          // An unknown name here makes get return null, and unboxing it to int throws
          // NullPointerException.
          fieldIndex = fieldIndexCache.computeIfAbsent(object.beamId(), k -> buildFieldIndexCache(object)).get(fieldName);
        }
      }

      // read the nullable value and apply it like a regular field change
      var value = reader.readNullable(r -> r.readAny());
      set(object, fieldIndex, value, txn);
    }
  }

  @Override
  int getFormatVersion() { return FIELD_NAME_TAG; }

  @Override
  @NotNull ISet<Integer> supportedVersions() { return ISet.of(INDEX_TAG, FIELD_NAME_TAG); }

  /**
   * Boxed numbers and strings compare by equals, everything else by identity. Integer 1 and Long 1
   * differ, so that counts as a change.
   */
  private boolean valuesEqual(@Nullable Object v1, @Nullable Object v2) {
    if (v1 instanceof Byte || v1 instanceof Short || v1 instanceof Integer
        || v1 instanceof Long || v1 instanceof Float || v1 instanceof Double
        || v1 instanceof String) {
      return Objects.equals(v1, v2);
    } else {
      // also covers the case where both are null
      return v1 == v2;
    }
  }

  /**
   * A null slot means the field is unchanged at that revision, so the object's stored value is
   * returned.
   */
  private @Nullable Object readFieldValue(@NotNull ObjectbasedBeamableObject object, int index, @NotNull Revision revision, @Nullable BeamableFieldChanges changes) {
    if (changes == null) {
      return object._getFieldValue(index);
    } else {
      var value = changes.getFieldValue(revision, index);
      if (value != null) {
        return value == NULL_MARKER ? null : value;
      } else {
        return object._getFieldValue(index);
      }
    }
  }

  /**
   * Transient fields are left out, so they can never be targeted by name when changes are applied.
   * A duplicate name keeps its highest index.
   */
  private static @NotNull Map<String, Integer> buildFieldIndexCache(@NotNull ObjectbasedBeamableObject obj) {
    Map<String, Integer> fieldIndexCache = new HashMap<>();
    int fieldCount = obj._fieldCount();
    for (int i = 0; i < fieldCount; i++) {
      if (!obj._isTransientField(i)) {
        fieldIndexCache.put(obj._getFieldNameInTunnel(i), i);
      }
    }
    return fieldIndexCache;
  }

  private static @NotNull Map<String, Integer> buildWrapperFieldIndex(@NotNull AbstractObjectbase ob, @NotNull BeamableObjectWrapperImpl wrapper) {
    // Without external class information, the wrapper's own field names and order are used.
    var fieldNames = Optional.ofNullable(ob.externalClassInformation).map(info -> info.fieldNames(wrapper.wrappedBeamId(), wrapper.fields())).orElse(wrapper.fields());
    HashMap<String, Integer> result = new HashMap<>();
    fieldNames.forEachWithIndex((index, fieldName) -> result.put(fieldName, index));
    return result;
  }
}
