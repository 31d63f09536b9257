/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection.map;

import com.calnolio.base.collection.WCollection;
import com.calnolio.base.collection._impl.MapImpl;
import com.calnolio.base.scotty.BeamInfo;

/** Mutable map; a new one is also an objectbased map. */
@SuppressWarnings("rawtypes")
public interface WMap<K, V> extends RMap<K, V>, WCollection<RMap.Entry<K, V>> {
    BeamInfo<WMap> BEAM_INFO = BeamInfo.of(WMap.class, 1, 6);

    static <K, V> WMap<K, V> of() {
        return new MapImpl<>();
    }

    /** Adds a key that must be new. */
    void inject(K key, V value);

    /** Adds or replaces. */
    void force(K key, V value);

    /** Removes a key that must be present. */
    void extract(K key);

    /** Adds keys that must all be new. */
    void injectAll(RMap<? extends K, ? extends V> map);
}
