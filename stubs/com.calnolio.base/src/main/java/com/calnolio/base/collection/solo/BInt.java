/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection.solo;

import com.calnolio.base.collection.Listenable;
import com.calnolio.base.collection._impl.SoloImpl;
import com.calnolio.base.scotty.BeamInfo;

/** Mutable int holder; a new one is also an objectbased solo. */
public interface BInt extends RInt, Listenable {
    BeamInfo<BInt> BEAM_INFO = BeamInfo.of(BInt.class, 1, 25);

    static BInt of(int value) {
        return new SoloImpl.BIntImpl(value);
    }

    /** Fails while bound to another solo. */
    void set(int value);
}
