/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection.list;

import com.calnolio.base.collection._impl.IBooleanListImpl;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.Beamable;

/** Immutable boolean list, compared by value. */
public interface IBooleanList extends RBooleanList, Beamable {
    BeamInfo<IBooleanList> BEAM_INFO = BeamInfo.of(IBooleanList.class, 1, 19);

    /** The one empty list. */
    static IBooleanList of() {
        return IBooleanListImpl.EMPTY;
    }

    static IBooleanList of(boolean... values) {
        return IBooleanListImpl.of(values.clone());
    }
}
