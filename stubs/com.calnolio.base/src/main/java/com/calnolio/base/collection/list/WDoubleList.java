/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection.list;

import com.calnolio.base.collection.Listenable;
import com.calnolio.base.collection._impl.DoubleListImpl;
import com.calnolio.base.scotty.BeamInfo;

/** Mutable double list; a new one is also an objectbased double list. */
public interface WDoubleList extends RDoubleList, Listenable {
    BeamInfo<WDoubleList> BEAM_INFO = BeamInfo.of(WDoubleList.class, 1, 16);

    static WDoubleList of() {
        return new DoubleListImpl();
    }

    void inject(double[] values, int offset, int length);

    void replaceAt(int index, double[] values, int offset, int length);

    void clear();
}
