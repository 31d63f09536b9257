/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection.list;

import com.calnolio.base.collection._impl.IDoubleListImpl;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.Beamable;

/** Immutable double list, compared by value. */
public interface IDoubleList extends RDoubleList, Beamable {
    BeamInfo<IDoubleList> BEAM_INFO = BeamInfo.of(IDoubleList.class, 1, 15);

    /** The one empty list. */
    static IDoubleList of() {
        return IDoubleListImpl.EMPTY;
    }

    static IDoubleList of(double... values) {
        return IDoubleListImpl.of(values.clone());
    }
}
