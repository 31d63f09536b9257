/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection.list;

import com.calnolio.base.collection.WCollection;
import com.calnolio.base.collection.iterate.ObjectIterable;
import com.calnolio.base.scotty.BeamInfo;

/** Mutable list; a new one is also an objectbased list. */
@SuppressWarnings("rawtypes")
public interface WList<E> extends RList<E>, WCollection<E> {
    BeamInfo<WList> BEAM_INFO = BeamInfo.of(WList.class, 1, 2);

    static <E> WList<E> of() {
        throw new UnsupportedOperationException();
    }

    static <E> WList<E> ofAll(ObjectIterable<? extends E> elements) {
        throw new UnsupportedOperationException();
    }

    /** Appends. */
    void inject(E element);

    void injectAll(ObjectIterable<? extends E> elements);

    E extractAtReturningElement(int index);
}
