/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection._impl;

import com.calnolio.base.collection.map.RMap;

/** A map entry; equal to another entry with equal key and value. */
public record EntryImpl<K, V>(K key, V value) implements RMap.Entry<K, V> {
    public EntryImpl {
        Support.checked(key);
        Support.checked(value);
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }
}
