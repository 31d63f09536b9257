/* Stand-in for the maker's com.calnolio.base scotty API (see README): only what the objectbase calls. */
package com.calnolio.base.scotty.underthehood;

import com.calnolio.base.scotty.BeamInfo;

import java.io.IOException;

/**
 * A persistent object with identity. Subclasses implement _getFieldValue/_setFieldValue for their
 * own fields (generated style) and access fields through o_get/o_set.
 */
public abstract class PersistentBeamableObject extends PersistentBeamable {
    public static final BeamInfo<PersistentBeamableObject> BEAM_INFO = BeamInfo.of(PersistentBeamableObject.class, 2, 2);

    protected PersistentBeamableObject() {
    }

    protected PersistentBeamableObject(BeamableObjectReader reader) throws IOException {
        super(reader);
    }

    /** The number of fields this class declares (1: "$oid"), where a subclass's own field indexes start. */
    public static int _txn_staticFieldCount() {
        return fieldCount(BEAM_INFO);
    }
}
