/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection.solo;

import com.calnolio.base.scotty.BeamInfo;

/** Mutable long holder; a new one is also an objectbased solo. */
public interface BLong extends RLong {
    BeamInfo<BLong> BEAM_INFO = BeamInfo.of(BLong.class, 1, 26);

    static BLong of(long value) {
        throw new UnsupportedOperationException();
    }

    void set(long value);
}
