/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection.list;

import com.calnolio.base.collection.iterate.ObjectIterable;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.Beamable;

import java.util.stream.Collector;

/** Immutable list, compared by value. */
@SuppressWarnings("rawtypes")
public interface IList<E> extends RList<E>, Beamable {
    BeamInfo<IList> BEAM_INFO = BeamInfo.of(IList.class, 1, 1);

    /** The one empty list. */
    static <E> IList<E> of() {
        throw new UnsupportedOperationException();
    }

    @SafeVarargs
    static <E> IList<E> of(E... elements) {
        throw new UnsupportedOperationException();
    }

    static <E> IList<E> ofAll(ObjectIterable<? extends E> elements) {
        throw new UnsupportedOperationException();
    }

    static <E> Collector<E, ?, IList<E>> collector() {
        throw new UnsupportedOperationException();
    }
}
