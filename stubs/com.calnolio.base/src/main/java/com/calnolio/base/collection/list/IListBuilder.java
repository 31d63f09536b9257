/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection.list;

/** Builds an {@link IList} in inject order. */
public interface IListBuilder<E> {
    static <E> IListBuilder<E> of() {
        throw new UnsupportedOperationException();
    }

    IListBuilder<E> inject(E element);

    IListBuilder<E> inject(E first, E second);

    int size();

    IList<E> build();
}
