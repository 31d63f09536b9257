/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection._impl;

import com.calnolio.base.collection.map.WLinkedMap;
import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;
import com.calnolio.base.scotty.underthehood.GenericReader;

import java.io.IOException;
import java.util.LinkedHashMap;

/** The mutable map that keeps insertion order, backed by a {@link LinkedHashMap}. */
public final class LinkedMapImpl<K, V> extends MapImpl<K, V> implements WLinkedMap<K, V> {
    public LinkedMapImpl() {
        super(new LinkedHashMap<>());
    }

    static LinkedMapImpl<?, ?> read(BeamableObjectReader reader, GenericReader<?>[] readers) throws IOException {
        return (LinkedMapImpl<?, ?>) new LinkedMapImpl<>().readValue(reader, readers);
    }

    @Override
    public BeamId beamId() {
        return WLinkedMap.BEAM_INFO.beamId();
    }

    @Override
    public LinkedMapImpl<K, V> _clone(boolean withContent) {
        LinkedMapImpl<K, V> clone = new LinkedMapImpl<>();
        if (withContent) {
            clone.items.putAll(items);
        }
        return clone;
    }
}
