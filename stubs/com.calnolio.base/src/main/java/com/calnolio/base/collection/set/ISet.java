/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection.set;

import com.calnolio.base.collection.iterate.ObjectIterable;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.Beamable;

/** Immutable set, compared by value. */
@SuppressWarnings("rawtypes")
public interface ISet<E> extends RSet<E>, Beamable {
    BeamInfo<ISet> BEAM_INFO = BeamInfo.of(ISet.class, 1, 3);

    /** The one empty set. */
    static <E> ISet<E> of() {
        throw new UnsupportedOperationException();
    }

    @SafeVarargs
    static <E> ISet<E> of(E... elements) {
        throw new UnsupportedOperationException();
    }

    static <E> ISet<E> ofAll(ObjectIterable<? extends E> elements) {
        throw new UnsupportedOperationException();
    }
}
