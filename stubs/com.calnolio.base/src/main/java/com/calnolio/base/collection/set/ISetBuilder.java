/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection.set;

/** Builds an {@link ISet}. */
public interface ISetBuilder<E> {
    static <E> ISetBuilder<E> of() {
        throw new UnsupportedOperationException();
    }

    ISetBuilder<E> inject(E element);

    ISet<E> build();
}
