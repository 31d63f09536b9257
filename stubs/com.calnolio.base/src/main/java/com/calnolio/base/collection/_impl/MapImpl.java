/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection._impl;

import com.calnolio.base.collection.iterate.ObjectIterable;
import com.calnolio.base.collection.iterate.ObjectIterator;
import com.calnolio.base.collection.map.RMap;
import com.calnolio.base.collection.map.WLinkedMap;
import com.calnolio.base.collection.map.WMap;
import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;
import com.calnolio.base.scotty.underthehood.GenericReader;
import com.calnolio.base.scotty.underthehood.GenericWriter;
import com.calnolio.base.scotty.underthehood.ValueWriter;
import com.calnolio.base.scotty.underthehood.objectbase.MapChangeManager;
import com.calnolio.base.scotty.underthehood.objectbase.Objectbase;
import com.calnolio.base.scotty.underthehood.objectbase.ObjectbasedMap;
import com.calnolio.base.scotty.underthehood.objectbase.Txn;

import java.io.IOException;
import java.util.Map;
import java.util.NoSuchElementException;

import org.eclipse.collections.impl.map.mutable.UnifiedMap;
import org.jetbrains.annotations.Nullable;

/** The mutable map, backed by a {@link UnifiedMap}; {@link LinkedMapImpl} keeps insertion order. */
public class MapImpl<K, V> extends MutableBase<MapChangeManager> implements ObjectbasedMap<WMap<K, V>, K, V> {
    final Map<K, V> items;

    public MapImpl() {
        this(UnifiedMap.newMap());
    }

    MapImpl(Map<K, V> items) {
        this.items = items;
    }

    /** Reads the content written by {@link #$write} into this new map. */
    @SuppressWarnings("unchecked")
    final MapImpl<K, V> readValue(BeamableObjectReader reader, GenericReader<?>[] readers) throws IOException {
        Support.readMap(reader.position("value"), readers, size -> this, (map, key, value) -> map._inject((K) key, (V) value));
        reader.validate(this, this instanceof WLinkedMap ? WLinkedMap.BEAM_INFO : WMap.BEAM_INFO);
        return this;
    }

    static MapImpl<?, ?> read(BeamableObjectReader reader, GenericReader<?>[] readers) throws IOException {
        return new MapImpl<>().readValue(reader, readers);
    }

    static void $write(MapImpl<?, ?> map, ValueWriter writer, GenericWriter<?>[] writers) throws IOException {
        Support.writeMap(writer, writers, map);
    }

    @Override
    public BeamId beamId() {
        return WMap.BEAM_INFO.beamId();
    }

    @Override
    MapChangeManager changeManager(Objectbase objectbase) {
        return objectbase.mapChangeManager();
    }

    @Override
    public int size() {
        Txn t = txn();
        return t == null ? items.size() : cm(t).size(this, t);
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean containsKey(Object key) {
        Txn t = txn();
        return t == null ? items.containsKey(key) : cm(t).containsKey(this, (K) key, t);
    }

    @Override
    public @Nullable V getOrNull(K key) {
        Txn t = txn();
        return t == null ? items.get(key) : cm(t).getOrNull(this, key, t);
    }

    @Override
    public ObjectIterator<RMap.Entry<K, V>> iterator() {
        Txn t = txn();
        return t == null ? _iterator() : cm(t).iterator(this, t);
    }

    @Override
    public void inject(K key, V value) {
        check(key, value);
        run(t -> cm(t).inject(this, key, value, t), () -> _inject(key, value), "inject", key, value);
    }

    @Override
    public void force(K key, V value) {
        check(key, value);
        run(t -> cm(t).forceReturningOldValue(this, key, value, t), () -> items.put(key, value), "force", key, value);
    }

    @Override
    public void extract(K key) {
        write(t -> cm(t).extractReturningValue(this, key, t), () -> {
            V old = items.remove(key);
            if (old == null) {
                throw new NoSuchElementException("not in map: '" + key + "'");
            }
            return old;
        }, "extract", key);
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void injectAll(RMap<? extends K, ? extends V> map) {
        IListImpl<RMap.Entry<K, V>> entries = IListImpl.copyOf((ObjectIterable) map);
        if (entries.isPresent()) {
            run(t -> cm(t).injectAll(this, entries, t), () -> entries.forEach(e -> _inject(e.key(), e.value())), "injectAll", entries);
        }
    }

    @Override
    public void clear() {
        run(t -> cm(t).clear(this, t), items::clear, "clear");
    }

    @Override
    public MapImpl<K, V> _clone(boolean withContent) {
        MapImpl<K, V> clone = new MapImpl<>();
        if (withContent) {
            clone.items.putAll(items);
        }
        return clone;
    }

    @Override
    public int _size() {
        return items.size();
    }

    @Override
    public boolean _containsKey(K key) {
        return items.containsKey(key);
    }

    @Override
    public @Nullable V _getOrNull(K key) {
        return items.get(key);
    }

    @Override
    public ObjectIterator<RMap.Entry<K, V>> _iterator() {
        return entries(items);
    }

    @Override
    public void _inject(K key, V value) {
        IMapImpl.putNew(items, key, value);
    }

    @Override
    public void _force(K key, V value) {
        check(key, value);
        items.put(key, value);
    }

    @Override
    public @Nullable V _absentReturningValue(K key) {
        return items.remove(key);
    }

    @Override
    public void _clear() {
        items.clear();
    }

    private static void check(Object key, Object value) {
        Support.checked(key);
        Support.checked(value);
    }

    /** Iterates the entries of a JDK map as entries of this API. */
    static <K, V> ObjectIterator<RMap.Entry<K, V>> entries(Map<K, V> map) {
        return Support.iterator(map.entrySet().stream().<RMap.Entry<K, V>>map(e -> new EntryImpl<>(e.getKey(), e.getValue())).iterator());
    }

    @Override
    public String toString() {
        return Support.toString(this, "{", "}");
    }
}
