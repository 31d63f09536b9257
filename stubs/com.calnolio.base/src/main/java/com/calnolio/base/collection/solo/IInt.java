/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection.solo;

import com.calnolio.base.collection._impl.ISoloImpl;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.Beamable;

/** Immutable int holder, compared by value. */
public interface IInt extends RInt, Beamable {
    BeamInfo<IInt> BEAM_INFO = BeamInfo.of(IInt.class, 1, 21);
    IInt ZERO = ISoloImpl.IIntImpl.ZERO;

    /** ZERO for 0. */
    static IInt of(int value) {
        return ISoloImpl.IIntImpl.of(value);
    }
}
