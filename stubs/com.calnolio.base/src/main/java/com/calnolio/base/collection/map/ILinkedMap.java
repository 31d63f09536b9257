/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection.map;

import com.calnolio.base.collection._impl.ILinkedMapImpl;
import com.calnolio.base.scotty.BeamInfo;

/** Immutable map that keeps insertion order. */
@SuppressWarnings("rawtypes")
public interface ILinkedMap<K, V> extends IMap<K, V> {
    BeamInfo<ILinkedMap> BEAM_INFO = BeamInfo.of(ILinkedMap.class, 1, 7);

    /** The one empty linked map. */
    static <K, V> ILinkedMap<K, V> of() {
        return ILinkedMapImpl.empty();
    }
}
