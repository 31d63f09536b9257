/* Stand-in for the maker's com.calnolio.base scotty API (see README): only what the objectbase calls. */
package com.calnolio.base.scotty.underthehood.objectbase;

import com.calnolio.base.scotty.BeamableObject;

/** An objectbased beamable with indexed fields (superclass fields first, transient ones included). */
public interface ObjectbasedBeamableObject extends Objectbased, BeamableObject {
    int _fieldCount();

    /** The field's name in the stream. */
    String _getFieldNameInTunnel(int index);

    boolean _isTransientField(int index);

    /** The committed value (no transaction routing). */
    Object _getFieldValue(int index);

    /** Sets the committed value (no transaction routing). */
    void _setFieldValue(int index, Object value);
}
