/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection.map;

import com.calnolio.base.collection.RCollection;
import com.calnolio.base.collection._impl.EntryImpl;
import com.calnolio.base.collection._impl.IListSetImpl;
import com.calnolio.base.collection.iterate.ObjectIterable;
import com.calnolio.base.collection.set.RSet;

import java.util.LinkedHashSet;
import java.util.NoSuchElementException;
import java.util.Optional;

import org.jetbrains.annotations.Nullable;

/** Read view of a map; iterating it yields its entries. Keys and values are never null. */
public interface RMap<K, V> extends RCollection<RMap.Entry<K, V>> {
    boolean containsKey(Object key);

    /** The value of a key that must be present. */
    default V get(K key) {
        V value = getOrNull(key);
        if (value == null) {
            throw new NoSuchElementException("not in map: '" + key + "'");
        }
        return value;
    }

    @Nullable V getOrNull(K key);

    default Optional<V> getAsOptional(K key) {
        return Optional.ofNullable(getOrNull(key));
    }

    /** The keys, in iteration order (a copy). */
    default RSet<K> keys() {
        LinkedHashSet<K> keys = new LinkedHashSet<>();
        forEach(e -> keys.add(e.key()));
        return IListSetImpl.owning(keys);
    }

    /** The values, in the order of {@link #keys()} (a copy). */
    default ObjectIterable<V> values() {
        return map(Entry::value);
    }

    /** A key with its value; compared by both. */
    interface Entry<K, V> {
        K key();

        V value();

        static <K, V> Entry<K, V> of(K key, V value) {
            return new EntryImpl<>(key, value);
        }
    }
}
