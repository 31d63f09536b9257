/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection.solo;

import com.calnolio.base.scotty.BeamInfo;

/** Mutable object holder; a new one is also an objectbased solo. */
@SuppressWarnings("rawtypes")
public interface BObject<T> extends RObject<T> {
    BeamInfo<BObject> BEAM_INFO = BeamInfo.of(BObject.class, 1, 29);

    static <T> BObject<T> of(T value) {
        throw new UnsupportedOperationException();
    }

    void set(T value);
}
