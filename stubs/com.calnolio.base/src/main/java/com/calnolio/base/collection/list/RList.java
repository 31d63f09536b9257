/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection.list;

import com.calnolio.base.collection.RCollection;

import java.util.Optional;
import java.util.function.Predicate;

/** Read view of a list; lists keep insertion order. */
public interface RList<E> extends RCollection<E> {
    E get(int index);

    /** Index of the first element that matches, or -1. */
    int indexOfFirstMatch(Predicate<? super E> predicate);

    Optional<E> lastAsOptional();

    void forEachWithIndex(IndexedConsumer<? super E> consumer);

    /** Receives each element with its index. */
    @FunctionalInterface
    interface IndexedConsumer<E> {
        void accept(int index, E element);
    }
}
