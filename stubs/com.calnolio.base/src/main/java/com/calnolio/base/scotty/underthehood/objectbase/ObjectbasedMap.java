/* Stand-in for the maker's com.calnolio.base module (see README): only what the objectbase calls. */
package com.calnolio.base.scotty.underthehood.objectbase;

import com.calnolio.base.collection.iterate.ObjectIterator;
import com.calnolio.base.collection.map.RMap;
import com.calnolio.base.collection.map.WMap;

import org.jetbrains.annotations.Nullable;

/** A map the objectbase stores; the underscore operations act on the committed content. */
public interface ObjectbasedMap<THIS, K, V> extends ObjectbasedCollection<MapChangeManager>, WMap<K, V> {
    /** A new map of the same kind that is not objectbased: empty, or with this content when withContent. */
    ObjectbasedMap<THIS, K, V> _clone(boolean withContent);

    int _size();

    boolean _containsKey(K key);

    @Nullable V _getOrNull(K key);

    ObjectIterator<RMap.Entry<K, V>> _iterator();

    void _inject(K key, V value);

    void _force(K key, V value);

    @Nullable V _absentReturningValue(K key);

    void _clear();
}
