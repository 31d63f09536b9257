/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection.map;

import com.calnolio.base.collection._impl.IMapImpl;
import com.calnolio.base.collection.iterate.ObjectIterable;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.Beamable;

import org.eclipse.collections.impl.map.mutable.UnifiedMap;

/** Immutable map, compared by value. */
@SuppressWarnings("rawtypes")
public interface IMap<K, V> extends RMap<K, V>, Beamable {
    BeamInfo<IMap> BEAM_INFO = BeamInfo.of(IMap.class, 1, 5);

    /** The one empty map. */
    static <K, V> IMap<K, V> of() {
        return IMapImpl.empty();
    }

    /** Keys must not repeat. */
    static <K, V> IMap<K, V> ofAll(ObjectIterable<? extends RMap.Entry<? extends K, ? extends V>> entries) {
        UnifiedMap<K, V> items = UnifiedMap.newMap();
        entries.forEach(e -> IMapImpl.putNew(items, e.key(), e.value()));
        return IMapImpl.owning(items);
    }
}
