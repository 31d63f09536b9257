/* Stand-in for the maker's com.calnolio.base module (see README): only what the objectbase calls. */
package com.calnolio.base.scotty.underthehood.objectbase;

import com.calnolio.base.collection.iterate.ObjectIterable;
import com.calnolio.base.collection.iterate.ObjectIterator;
import com.calnolio.base.collection.map.RMap;

import java.util.function.Supplier;

/** Routes the operations of an objectbased map to the per-revision changes of a transaction. */
public interface MapChangeManager extends ChangeManager<ObjectbasedMap<?, ?, ?>> {
    <K, V> int size(ObjectbasedMap<?, K, V> map, Txn txn);

    <K, V> boolean containsKey(ObjectbasedMap<?, K, V> map, K key, Txn txn);

    <K, V> V getOrNull(ObjectbasedMap<?, K, V> map, K key, Txn txn);

    <K, V> ObjectIterator<RMap.Entry<K, V>> iterator(ObjectbasedMap<?, K, V> map, Txn txn);

    @Deprecated
    <K, V> ObjectIterable<V> values(ObjectbasedMap<?, K, V> map, Txn txn);

    <K, V> void inject(ObjectbasedMap<?, K, V> map, K key, V value, Txn txn);

    <K, V> V forceReturningOldValue(ObjectbasedMap<?, K, V> map, K key, V value, Txn txn);

    <K, V> void replace(ObjectbasedMap<?, K, V> map, K key, V value, Txn txn);

    <K, V> V presentReturningValue(ObjectbasedMap<?, K, V> map, K key, Supplier<V> supplier, Txn txn);

    <K, V> void extractAll(ObjectbasedMap<?, K, V> map, ObjectIterable<? extends K> keys, Txn txn);

    <K, V> V extractReturningValue(ObjectbasedMap<?, K, V> map, K key, Txn txn);

    <K, V> V absentReturningValue(ObjectbasedMap<?, K, V> map, K key, Txn txn);

    <K, V> void clear(ObjectbasedMap<?, K, V> map, Txn txn);

    <K, V> void injectAll(ObjectbasedMap<?, K, V> map, ObjectIterable<RMap.Entry<K, V>> entries, Txn txn);
}
