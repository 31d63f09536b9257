/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection.list;

import com.calnolio.base.collection.Listenable;
import com.calnolio.base.collection._impl.ByteListImpl;
import com.calnolio.base.scotty.BeamInfo;

/** Mutable byte list; a new one is also an objectbased byte list. */
public interface WByteList extends RByteList, Listenable {
    BeamInfo<WByteList> BEAM_INFO = BeamInfo.of(WByteList.class, 1, 18);

    static WByteList of() {
        return new ByteListImpl();
    }

    void inject(byte[] values, int offset, int length);

    void replaceAt(int index, byte[] values, int offset, int length);

    void clear();
}
