/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection.map;

/** Builds an {@link IMap}. */
public interface IMapBuilder<K, V> {
    static <K, V> IMapBuilder<K, V> of() {
        throw new UnsupportedOperationException();
    }

    IMapBuilder<K, V> inject(K key, V value);

    IMap<K, V> build();
}
