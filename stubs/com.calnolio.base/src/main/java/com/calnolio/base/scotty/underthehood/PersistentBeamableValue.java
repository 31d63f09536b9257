/* Stand-in for the maker's com.calnolio.base scotty API (see README): only what the objectbase calls. */
package com.calnolio.base.scotty.underthehood;

import com.calnolio.base.scotty.BeamInfo;

import java.io.IOException;

/** A persistent value (like {@link PersistentBeamableObject}, for value classes such as the stored objectbase itself). */
public abstract class PersistentBeamableValue extends PersistentBeamable {
    public static final BeamInfo<PersistentBeamableValue> BEAM_INFO = BeamInfo.of(PersistentBeamableValue.class, 2, 3);

    protected PersistentBeamableValue() {
    }

    protected PersistentBeamableValue(BeamableObjectReader reader) throws IOException {
        super(reader);
    }

    /** The number of fields this class declares (1: "$oid"), where a subclass's own field indexes start. */
    public static int _txn_staticFieldCount() {
        return fieldCount(BEAM_INFO);
    }
}
