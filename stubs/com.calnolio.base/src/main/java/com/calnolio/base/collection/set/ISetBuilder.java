/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection.set;

import com.calnolio.base.collection._impl.Builders;

/** Builds an {@link ISet}; duplicates are dropped. */
public interface ISetBuilder<E> {
    static <E> ISetBuilder<E> of() {
        return new Builders.SetBuilder<>();
    }

    ISetBuilder<E> inject(E element);

    ISet<E> build();
}
