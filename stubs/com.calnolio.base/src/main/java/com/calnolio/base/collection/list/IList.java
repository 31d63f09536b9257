/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection.list;

import com.calnolio.base.collection._impl.IListImpl;
import com.calnolio.base.collection.iterate.ObjectIterable;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.Beamable;

import java.util.stream.Collector;

import org.eclipse.collections.impl.list.mutable.FastList;

/** Immutable list, compared by value. Elements are never null. */
@SuppressWarnings("rawtypes")
public interface IList<E> extends RList<E>, Beamable {
    BeamInfo<IList> BEAM_INFO = BeamInfo.of(IList.class, 1, 1);

    /** The one empty list. */
    static <E> IList<E> of() {
        return IListImpl.empty();
    }

    @SafeVarargs
    static <E> IList<E> of(E... elements) {
        return IListImpl.owning(FastList.newListWith(elements.clone()));
    }

    static <E> IList<E> ofAll(ObjectIterable<? extends E> elements) {
        return IListImpl.copyOf(elements);
    }

    static <E> Collector<E, ?, IList<E>> collector() {
        return Collector.<E, FastList<E>, IList<E>>of(FastList::newList, FastList::add,
                (a, b) -> {
                    a.addAll(b);
                    return a;
                }, IListImpl::owning);
    }
}
