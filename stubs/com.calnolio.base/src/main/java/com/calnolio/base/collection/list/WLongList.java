/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection.list;

import com.calnolio.base.collection.Listenable;
import com.calnolio.base.collection._impl.LongListImpl;
import com.calnolio.base.scotty.BeamInfo;

/** Mutable long list; a new one is also an objectbased long list. */
public interface WLongList extends RLongList, Listenable {
    BeamInfo<WLongList> BEAM_INFO = BeamInfo.of(WLongList.class, 1, 14);

    static WLongList of() {
        return new LongListImpl();
    }

    void inject(long[] values, int offset, int length);

    void replaceAt(int index, long[] values, int offset, int length);

    void clear();
}
