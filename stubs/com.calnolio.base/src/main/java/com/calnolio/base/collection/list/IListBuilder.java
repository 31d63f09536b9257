/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection.list;

import com.calnolio.base.collection._impl.Builders;

/** Builds an {@link IList} in inject order. */
public interface IListBuilder<E> {
    static <E> IListBuilder<E> of() {
        return new Builders.ListBuilder<>();
    }

    IListBuilder<E> inject(E element);

    IListBuilder<E> inject(E first, E second);

    int size();

    IList<E> build();
}
