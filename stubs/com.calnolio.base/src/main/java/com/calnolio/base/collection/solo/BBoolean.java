/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection.solo;

import com.calnolio.base.collection.Listenable;
import com.calnolio.base.collection._impl.SoloImpl;
import com.calnolio.base.scotty.BeamInfo;

/** Mutable boolean holder; a new one is also an objectbased solo. */
public interface BBoolean extends RBoolean, Listenable {
    BeamInfo<BBoolean> BEAM_INFO = BeamInfo.of(BBoolean.class, 1, 28);

    static BBoolean of(boolean value) {
        return new SoloImpl.BBooleanImpl(value);
    }

    /** Fails while bound to another solo. */
    void set(boolean value);
}
