/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection.list;

import com.calnolio.base.collection.Listenable;
import com.calnolio.base.collection._impl.IntListImpl;
import com.calnolio.base.scotty.BeamInfo;

/** Mutable int list; a new one is also an objectbased int list. */
public interface WIntList extends RIntList, Listenable {
    BeamInfo<WIntList> BEAM_INFO = BeamInfo.of(WIntList.class, 1, 12);

    static WIntList of() {
        return new IntListImpl();
    }

    void inject(int value);

    void inject(int[] values, int offset, int length);

    void replaceAt(int index, int[] values, int offset, int length);

    void clear();
}
