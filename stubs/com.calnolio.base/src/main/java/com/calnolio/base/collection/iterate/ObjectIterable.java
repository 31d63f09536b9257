/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection.iterate;

import java.util.function.Function;
import java.util.function.Predicate;

import org.jetbrains.annotations.Nullable;

/** Iterable with the queries the collections share. */
public interface ObjectIterable<E> extends Iterable<E> {
    @Override
    ObjectIterator<E> iterator();

    int size();

    default boolean isEmpty() {
        return size() == 0;
    }

    /** True if not empty. */
    default boolean isPresent() {
        return !isEmpty();
    }

    <R> ObjectIterable<R> map(Function<? super E, ? extends R> mapper);

    ObjectIterable<E> filter(Predicate<? super E> predicate);

    default @Nullable E firstMatchOrNull(Predicate<? super E> predicate) {
        for (E e : this) {
            if (predicate.test(e)) {
                return e;
            }
        }
        return null;
    }
}
