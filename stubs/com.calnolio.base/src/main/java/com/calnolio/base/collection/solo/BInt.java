/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection.solo;

import com.calnolio.base.scotty.BeamInfo;

/** Mutable int holder; a new one is also an objectbased solo. */
public interface BInt extends RInt {
    BeamInfo<BInt> BEAM_INFO = BeamInfo.of(BInt.class, 1, 25);

    static BInt of(int value) {
        throw new UnsupportedOperationException();
    }

    void set(int value);
}
