/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection.list;

import com.calnolio.base.collection.RCollection;

import java.util.Optional;
import java.util.function.Predicate;

/** Read view of a list; lists keep insertion order. */
public interface RList<E> extends RCollection<E> {
    E get(int index);

    /** Index of the first element that matches, or -1. */
    default int indexOfFirstMatch(Predicate<? super E> predicate) {
        int i = 0;
        for (E e : this) {
            if (predicate.test(e)) {
                return i;
            }
            i++;
        }
        return -1;
    }

    /** Index of the first element equal to the given one, or -1. */
    default int indexOf(Object element) {
        return indexOfFirstMatch(element::equals);
    }

    default Optional<E> lastAsOptional() {
        int size = size();
        return size == 0 ? Optional.empty() : Optional.of(get(size - 1));
    }

    default void forEachWithIndex(IndexedConsumer<? super E> consumer) {
        int i = 0;
        for (E e : this) {
            consumer.accept(i++, e);
        }
    }

    /** Receives each element with its index. */
    @FunctionalInterface
    interface IndexedConsumer<E> {
        void accept(int index, E element);
    }
}
