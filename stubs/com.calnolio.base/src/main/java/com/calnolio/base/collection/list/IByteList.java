/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection.list;

import com.calnolio.base.collection._impl.IByteListImpl;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.Beamable;

/** Immutable byte list, compared by value. */
public interface IByteList extends RByteList, Beamable {
    BeamInfo<IByteList> BEAM_INFO = BeamInfo.of(IByteList.class, 1, 17);

    /** The one empty list. */
    static IByteList of() {
        return IByteListImpl.EMPTY;
    }

    static IByteList of(byte... values) {
        return IByteListImpl.of(values.clone());
    }
}
