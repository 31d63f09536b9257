/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection.list;

import com.calnolio.base.collection.WCollection;
import com.calnolio.base.collection._impl.ListImpl;
import com.calnolio.base.collection.iterate.ObjectIterable;
import com.calnolio.base.scotty.BeamInfo;

/** Mutable list; a new one is also an objectbased list. Elements are never null. */
@SuppressWarnings("rawtypes")
public interface WList<E> extends RList<E>, WCollection<E> {
    BeamInfo<WList> BEAM_INFO = BeamInfo.of(WList.class, 1, 2);

    static <E> WList<E> of() {
        return new ListImpl<>();
    }

    static <E> WList<E> ofAll(ObjectIterable<? extends E> elements) {
        WList<E> list = new ListImpl<>();
        list.injectAll(elements);
        return list;
    }

    /** Appends. */
    void inject(E element);

    void injectAll(ObjectIterable<? extends E> elements);

    void replaceAt(int index, E element);

    E extractAtReturningElement(int index);
}
