/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection._impl;

import com.calnolio.base.scotty.underthehood.objectbase.ObjectbasedBeamableObject;

/**
 * Root of every collection and solo implementation: the oid (0 until the objectbase gives one)
 * and the view as a beamable object with the transient field "$oid" and the one stored field
 * "value" (the collection itself).
 */
public abstract class Base implements ObjectbasedBeamableObject {
    private volatile int oid;

    @Override
    public final int _oid() {
        return oid;
    }

    @Override
    public final void _oid(int oid) {
        this.oid = oid;
    }

    @Override
    public void o_initTransientContent() {
    }

    @Override
    public final int _fieldCount() {
        return 2;
    }

    @Override
    public final String _getFieldNameInTunnel(int index) {
        return index == 0 ? "$oid" : "value";
    }

    @Override
    public final boolean _isTransientField(int index) {
        return index == 0;
    }

    @Override
    public final Object _getFieldValue(int index) {
        return index == 0 ? (Object) oid : this;
    }

    @Override
    public final void _setFieldValue(int index, Object value) {
        throw new UnsupportedOperationException("the value of a collection is not replaced");
    }
}
