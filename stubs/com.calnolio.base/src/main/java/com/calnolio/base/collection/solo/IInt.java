/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection.solo;

import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.Beamable;

/** Immutable int holder. */
public interface IInt extends RInt, Beamable {
    BeamInfo<IInt> BEAM_INFO = BeamInfo.of(IInt.class, 1, 21);

    IInt ZERO = of(0);

    static IInt of(int value) {
        throw new UnsupportedOperationException();
    }
}
