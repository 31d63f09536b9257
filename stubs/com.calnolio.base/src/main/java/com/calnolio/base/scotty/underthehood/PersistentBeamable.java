/* Stand-in for the maker's com.calnolio.base scotty API (see README): what PersistentBeamableObject/Value share. */
package com.calnolio.base.scotty.underthehood;

import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty._impl.Registry;
import com.calnolio.base.scotty.underthehood.objectbase.ObjectbasedBeamableObject;
import com.calnolio.base.scotty.underthehood.objectbase.Txn;

import java.io.IOException;

/**
 * The oid and the indexed fields of a persistent object, as registered for its beam id (superclass
 * fields first, transient ones included, field 0 is the transient "$oid"). Once objectbased, its
 * fields are read and written through the current transaction's objectbase.
 */
abstract class PersistentBeamable implements ObjectbasedBeamableObject {
    private int oid;

    PersistentBeamable() {
    }

    /** Announces the object, so that references to it from its own fields resolve. */
    PersistentBeamable(BeamableObjectReader reader) throws IOException {
        reader.announce(this);
    }

    /** The number of fields a registered class declares (with its superclasses). */
    static int fieldCount(BeamInfo<?> info) {
        Registry.Model model = Registry.model(info.beamId());
        if (model == null) {
            throw new IllegalStateException(info + " is not registered by any ScottysAgent");
        }
        return model.fieldCount();
    }

    @Override
    public int _oid() {
        return oid;
    }

    @Override
    public void _oid(int oid) {
        this.oid = oid;
    }

    /** 0 fields if the class is not registered. */
    @Override
    public int _fieldCount() {
        Registry.Model model = Registry.model(beamId());
        return model == null ? 0 : model.fieldCount();
    }

    @Override
    public String _getFieldNameInTunnel(int index) {
        Registry.Model model = Registry.model(beamId());
        if (model == null || index < 0 || index >= model.fieldCount()) {
            throw new IndexOutOfBoundsException(getClass().getName() + " has no field " + index);
        }
        return model.fieldName(index);
    }

    @Override
    public boolean _isTransientField(int index) {
        Registry.Model model = Registry.model(beamId());
        return model != null && index >= 0 && index < model.fieldCount() && model.isTransient(index);
    }

    /** The committed value of a field (field 0, "$oid", is the oid); subclasses with fields override it. */
    @Override
    public Object _getFieldValue(int index) {
        if (index == 0) {
            return oid;
        }
        throw new IndexOutOfBoundsException(getClass().getName() + " has no field " + index);
    }

    /** Sets the committed value of a field; subclasses with fields override it. */
    @Override
    public void _setFieldValue(int index, Object value) {
        if (index == 0) {
            throw new IllegalStateException("can't change field '$oid'");
        }
        throw new IndexOutOfBoundsException(getClass().getName() + " has no field " + index);
    }

    @Override
    public void o_initTransientContent() {
    }

    /** A field's value as the current transaction sees it (the committed one outside transactions). */
    protected final Object o_get(int fieldIndex) {
        Txn txn = Txn.currentOrNull();
        if (txn != null && _isObjectbased()) {
            return txn.objectbase().beamableChangeManager().get(this, fieldIndex, txn);
        }
        return _getFieldValue(fieldIndex);
    }

    /** Sets a field: through the current write transaction once objectbased, directly before. */
    protected final void o_set(int fieldIndex, Object value) {
        if (!_isObjectbased()) {
            _setFieldValue(fieldIndex, value);
            return;
        }
        Txn txn = Txn.currentOrNull();
        if (txn == null) {
            throw new IllegalStateException("Persistent objects can only be modified within write transaction!");
        }
        txn.objectbase().beamableChangeManager().set(this, fieldIndex, value, txn);
    }
}
