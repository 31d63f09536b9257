/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection.list;

import com.calnolio.base.collection.Listenable;
import com.calnolio.base.collection._impl.BooleanListImpl;
import com.calnolio.base.scotty.BeamInfo;

/** Mutable boolean list; a new one is also an objectbased boolean list. */
public interface WBooleanList extends RBooleanList, Listenable {
    BeamInfo<WBooleanList> BEAM_INFO = BeamInfo.of(WBooleanList.class, 1, 20);

    static WBooleanList of() {
        return new BooleanListImpl();
    }

    void inject(boolean[] values, int offset, int length);

    void replaceAt(int index, boolean[] values, int offset, int length);

    void clear();
}
