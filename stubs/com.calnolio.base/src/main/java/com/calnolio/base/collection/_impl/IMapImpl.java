/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection._impl;

import com.calnolio.base.collection.iterate.ObjectIterator;
import com.calnolio.base.collection.map.IMap;
import com.calnolio.base.collection.map.RMap;
import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;
import com.calnolio.base.scotty.underthehood.GenericReader;
import com.calnolio.base.scotty.underthehood.GenericWriter;
import com.calnolio.base.scotty.underthehood.ValueWriter;
import com.calnolio.base.sugar.DuplicateElementException;

import java.io.IOException;
import java.util.Map;

import org.eclipse.collections.impl.map.mutable.UnifiedMap;
import org.jetbrains.annotations.Nullable;

/** The immutable map: a {@link UnifiedMap} that is never changed after construction. */
public class IMapImpl<K, V> extends Base implements IMap<K, V> {
    private static final IMapImpl<Object, Object> EMPTY = new IMapImpl<>(UnifiedMap.newMap(0));
    final Map<K, V> items;

    IMapImpl(Map<K, V> items) {
        this.items = items;
    }

    @SuppressWarnings("unchecked")
    public static <K, V> IMapImpl<K, V> empty() {
        return (IMapImpl<K, V>) EMPTY;
    }

    /** Takes over the given map, which nobody may change afterwards. */
    public static <K, V> IMapImpl<K, V> owning(UnifiedMap<K, V> items) {
        return items.isEmpty() ? empty() : new IMapImpl<>(items);
    }

    /** Puts a key that must be new; neither key nor value may be null. */
    public static <K, V> void putNew(Map<K, V> map, K key, V value) {
        Support.checked(value);
        if (map.putIfAbsent(Support.checked(key), value) != null) {
            throw new DuplicateElementException("already in map: '" + key + "'");
        }
    }

    static IMapImpl<?, ?> read(BeamableObjectReader reader, GenericReader<?>[] readers) throws IOException {
        IMapImpl<?, ?> map = owning(Support.readMap(reader.position("value"), readers, UnifiedMap::newMap, IMapImpl::putNew));
        reader.validate(map, IMap.BEAM_INFO);
        return map;
    }

    static void $write(IMapImpl<?, ?> map, ValueWriter writer, GenericWriter<?>[] writers) throws IOException {
        Support.writeMap(writer, writers, map);
    }

    @Override
    public BeamId beamId() {
        return IMap.BEAM_INFO.beamId();
    }

    @Override
    public final int size() {
        return items.size();
    }

    @Override
    public final boolean containsKey(Object key) {
        return items.containsKey(key);
    }

    @Override
    public final @Nullable V getOrNull(K key) {
        return items.get(key);
    }

    @Override
    public final ObjectIterator<RMap.Entry<K, V>> iterator() {
        return MapImpl.entries(items);
    }

    @Override
    public final boolean equals(Object o) {
        return this == o || o != null && o.getClass() == getClass() && items.equals(((IMapImpl<?, ?>) o).items);
    }

    @Override
    public final int hashCode() {
        return items.hashCode();
    }

    @Override
    public final String toString() {
        return Support.toString(this, "{", "}");
    }
}
