/* Stand-in for the maker's com.calnolio.base scotty implementation (see README): not the maker's format. */
package com.calnolio.base.scotty._impl;

import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.underthehood.objectbase.ObjectbasedBeamableObject;
import com.calnolio.base.scotty.underthehood.objectbase.Txn;

/** The indexed fields of persistent objects, as registered (superclass fields first). */
public final class PersistentFields {
    /** Field 0 of persistent objects: their oid (transient). */
    public static final String OID_FIELD = "$oid";
    private PersistentFields() {
    }

    private static Registry.Model model(ObjectbasedBeamableObject object) {
        return Registry.model(object.beamId());
    }

    public static int count(ObjectbasedBeamableObject object) {
        Registry.Model model = model(object);
        return model == null ? 0 : model.fieldCount();
    }

    public static String name(ObjectbasedBeamableObject object, int index) {
        Registry.Model model = model(object);
        if (model == null || index < 0 || index >= model.fieldCount()) {
            throw new IndexOutOfBoundsException(object.getClass().getName() + " has no field " + index);
        }
        return model.fieldName(index);
    }

    public static boolean isTransient(ObjectbasedBeamableObject object, int index) {
        Registry.Model model = model(object);
        return model != null && index >= 0 && index < model.fieldCount() && model.isTransient(index);
    }

    /** The number of fields of a registered class (with its superclasses). */
    public static int count(BeamInfo<?> info) {
        Registry.Model model = Registry.model(info.beamId());
        if (model == null) {
            throw new IllegalStateException(info + " is not registered by any ScottysAgent");
        }
        return model.fieldCount();
    }

    /** Inside a transaction an objectbased object's field is read through the objectbase. */
    public static Object get(ObjectbasedBeamableObject object, int index) {
        Txn txn = Txn.currentOrNull();
        if (txn != null && object._isObjectbased()) {
            return txn.objectbase().beamableChangeManager().get(object, index, txn);
        }
        return object._getFieldValue(index);
    }

    /** An objectbased object's field is written through the objectbase, inside a transaction only. */
    public static void set(ObjectbasedBeamableObject object, int index, Object value) {
        if (object._isObjectbased()) {
            Txn txn = Txn.currentOrNull();
            if (txn == null) {
                throw new IllegalStateException("Persistent objects can only be modified within write transaction!");
            }
            txn.objectbase().beamableChangeManager().set(object, index, value, txn);
        } else {
            object._setFieldValue(index, value);
        }
    }
}
