/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection.solo;

import com.calnolio.base.collection._impl.ISoloImpl;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.Beamable;

/** Immutable long holder, compared by value. */
public interface ILong extends RLong, Beamable {
    BeamInfo<ILong> BEAM_INFO = BeamInfo.of(ILong.class, 1, 22);
    ILong ZERO = ISoloImpl.ILongImpl.ZERO;

    /** ZERO for 0. */
    static ILong of(long value) {
        return ISoloImpl.ILongImpl.of(value);
    }
}
