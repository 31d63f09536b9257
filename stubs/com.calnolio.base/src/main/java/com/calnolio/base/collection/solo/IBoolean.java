/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection.solo;

import com.calnolio.base.collection._impl.ISoloImpl;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.Beamable;

/** Immutable boolean holder; only the two constants exist. */
public interface IBoolean extends RBoolean, Beamable {
    BeamInfo<IBoolean> BEAM_INFO = BeamInfo.of(IBoolean.class, 1, 24);
    IBoolean TRUE = ISoloImpl.IBooleanImpl.TRUE;
    IBoolean FALSE = ISoloImpl.IBooleanImpl.FALSE;
}
