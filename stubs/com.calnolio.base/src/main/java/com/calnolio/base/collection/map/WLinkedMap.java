/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection.map;

import com.calnolio.base.collection._impl.LinkedMapImpl;
import com.calnolio.base.scotty.BeamInfo;

/** Mutable map that keeps insertion order. */
@SuppressWarnings("rawtypes")
public interface WLinkedMap<K, V> extends WMap<K, V> {
    BeamInfo<WLinkedMap> BEAM_INFO = BeamInfo.of(WLinkedMap.class, 1, 8);

    static <K, V> WLinkedMap<K, V> of() {
        return new LinkedMapImpl<>();
    }
}
