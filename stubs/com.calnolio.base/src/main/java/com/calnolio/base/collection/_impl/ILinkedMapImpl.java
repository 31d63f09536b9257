/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection._impl;

import com.calnolio.base.collection.map.ILinkedMap;
import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;
import com.calnolio.base.scotty.underthehood.GenericReader;

import java.io.IOException;
import java.util.LinkedHashMap;

/** The immutable map that keeps insertion order: a {@link LinkedHashMap} never changed after construction. */
public final class ILinkedMapImpl<K, V> extends IMapImpl<K, V> implements ILinkedMap<K, V> {
    private static final ILinkedMapImpl<Object, Object> EMPTY = new ILinkedMapImpl<>(new LinkedHashMap<>(0));

    private ILinkedMapImpl(LinkedHashMap<K, V> items) {
        super(items);
    }

    @SuppressWarnings("unchecked")
    public static <K, V> ILinkedMapImpl<K, V> empty() {
        return (ILinkedMapImpl<K, V>) EMPTY;
    }

    /** Takes over the given map, which nobody may change afterwards. */
    public static <K, V> ILinkedMapImpl<K, V> owning(LinkedHashMap<K, V> items) {
        return items.isEmpty() ? empty() : new ILinkedMapImpl<>(items);
    }

    static ILinkedMapImpl<?, ?> read(BeamableObjectReader reader, GenericReader<?>[] readers) throws IOException {
        LinkedHashMap<Object, Object> items = Support.readMap(reader.position("value"), readers, size -> new LinkedHashMap<>(), IMapImpl::putNew);
        ILinkedMapImpl<?, ?> map = owning(items);
        reader.validate(map, ILinkedMap.BEAM_INFO);
        return map;
    }

    @Override
    public BeamId beamId() {
        return ILinkedMap.BEAM_INFO.beamId();
    }
}
