/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection.map;

import com.calnolio.base.collection._impl.Builders;

/** Builds an {@link IMap}. */
public interface IMapBuilder<K, V> {
    static <K, V> IMapBuilder<K, V> of() {
        return new Builders.MapBuilder<>();
    }

    /** Adds a key that must be new. */
    IMapBuilder<K, V> inject(K key, V value);

    IMap<K, V> build();
}
