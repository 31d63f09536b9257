/* Stand-in for the maker's com.calnolio.base module (see README): only what the objectbase calls. */
package com.calnolio.base.scotty.underthehood.objectbase;

/** Routes the field access of objectbased beamable objects inside a transaction. */
public interface BeamableChangeManager {
    Object get(ObjectbasedBeamableObject object, int fieldIndex, Txn txn);

    void set(ObjectbasedBeamableObject object, int fieldIndex, Object value, Txn txn);
}
