/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection.list;

import com.calnolio.base.collection._impl.ILongListImpl;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.Beamable;

/** Immutable long list, compared by value. */
public interface ILongList extends RLongList, Beamable {
    BeamInfo<ILongList> BEAM_INFO = BeamInfo.of(ILongList.class, 1, 13);

    /** The one empty list. */
    static ILongList of() {
        return ILongListImpl.EMPTY;
    }

    static ILongList of(long... values) {
        return ILongListImpl.of(values.clone());
    }
}
