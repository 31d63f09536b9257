/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection.set;

import com.calnolio.base.collection._impl.ISetImpl;
import com.calnolio.base.collection.iterate.ObjectIterable;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.Beamable;

import java.util.Arrays;

import org.eclipse.collections.impl.set.mutable.UnifiedSet;

/** Immutable set, compared by value. Elements are never null. */
@SuppressWarnings("rawtypes")
public interface ISet<E> extends RSet<E>, Beamable {
    BeamInfo<ISet> BEAM_INFO = BeamInfo.of(ISet.class, 1, 3);

    /** The one empty set. */
    static <E> ISet<E> of() {
        return ISetImpl.empty();
    }

    /** Duplicates are dropped. */
    @SafeVarargs
    static <E> ISet<E> of(E... elements) {
        return ISetImpl.owning(UnifiedSet.newSet(Arrays.asList(elements)));
    }

    static <E> ISet<E> ofAll(ObjectIterable<? extends E> elements) {
        UnifiedSet<E> items = UnifiedSet.newSet();
        elements.forEach(items::add);
        return ISetImpl.owning(items);
    }
}
