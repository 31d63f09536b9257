/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection.list;

import com.calnolio.base.scotty.BeamInfo;

/** Mutable double list; a new one is also an objectbased double list. */
public interface WDoubleList extends RDoubleList {
    BeamInfo<WDoubleList> BEAM_INFO = BeamInfo.of(WDoubleList.class, 1, 16);

    static WDoubleList of() {
        throw new UnsupportedOperationException();
    }

    void inject(double value);

    void inject(double[] values, int offset, int length);

    void replaceAt(int index, double[] values, int offset, int length);

    void clear();
}
