/* Stand-in for the maker's com.calnolio.base scotty API (see README): only what the objectbase calls. */
package com.calnolio.base.scotty.underthehood;

import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty._impl.PersistentFields;
import com.calnolio.base.scotty.underthehood.objectbase.ObjectbasedBeamableObject;

import java.io.IOException;

/**
 * A persistent value (like {@link PersistentBeamableObject}, but for value classes such as the
 * stored objectbase itself): indexed fields routed through the current transaction once objectbased.
 */
public abstract class PersistentBeamableValue implements ObjectbasedBeamableObject {
    public static final BeamInfo<PersistentBeamableValue> BEAM_INFO = BeamInfo.of(PersistentBeamableValue.class, 2, 3);

    private int oid;

    protected PersistentBeamableValue() {
    }

    /** Announces the object, so that references to it from its own fields resolve. */
    protected PersistentBeamableValue(BeamableObjectReader reader) throws IOException {
        reader.announce(this);
    }

    /** The number of fields this class declares (1: "$oid"), where a subclass's own field indexes start. */
    public static int _txn_staticFieldCount() {
        return PersistentFields.count(BEAM_INFO);
    }

    @Override
    public abstract BeamId beamId();

    @Override
    public int _oid() {
        return oid;
    }

    @Override
    public void _oid(int oid) {
        this.oid = oid;
    }

    @Override
    public int _fieldCount() {
        return PersistentFields.count(this);
    }

    @Override
    public String _getFieldNameInTunnel(int index) {
        return PersistentFields.name(this, index);
    }

    @Override
    public boolean _isTransientField(int index) {
        return PersistentFields.isTransient(this, index);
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
        return PersistentFields.get(this, fieldIndex);
    }

    /** Sets a field: through the current write transaction once objectbased, directly before. */
    protected final void o_set(int fieldIndex, Object value) {
        PersistentFields.set(this, fieldIndex, value);
    }
}
