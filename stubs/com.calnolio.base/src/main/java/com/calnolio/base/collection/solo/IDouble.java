/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection.solo;

import com.calnolio.base.collection._impl.ISoloImpl;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.Beamable;

/** Immutable double holder, compared by value. */
public interface IDouble extends RDouble, Beamable {
    BeamInfo<IDouble> BEAM_INFO = BeamInfo.of(IDouble.class, 1, 23);
    IDouble ZERO = ISoloImpl.IDoubleImpl.ZERO;
}
