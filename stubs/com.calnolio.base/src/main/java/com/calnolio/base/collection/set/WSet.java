/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection.set;

import com.calnolio.base.collection.WCollection;
import com.calnolio.base.collection._impl.SetImpl;
import com.calnolio.base.collection.iterate.ObjectIterable;
import com.calnolio.base.scotty.BeamInfo;

/** Mutable set; a new one is also an objectbased set. Elements are never null. */
@SuppressWarnings("rawtypes")
public interface WSet<E> extends RSet<E>, WCollection<E> {
    BeamInfo<WSet> BEAM_INFO = BeamInfo.of(WSet.class, 1, 4);

    static <E> WSet<E> of() {
        return new SetImpl<>();
    }

    static <E> WSet<E> ofAll(ObjectIterable<? extends E> elements) {
        WSet<E> set = new SetImpl<>();
        set.presentAll(elements);
        return set;
    }

    /** Adds an element that must be new. */
    void inject(E element);

    /** Adds elements that must all be new. */
    void injectAll(ObjectIterable<? extends E> elements);

    /** Adds if absent; returns this set. */
    WSet<E> present(E element);

    boolean presentReturningWasAbsent(E element);

    /** Adds the absent ones; true if any was added. */
    boolean presentAll(ObjectIterable<? extends E> elements);

    /** Removes an element that must be present. */
    void extract(E element);
}
