/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection.iterate;

import com.calnolio.base.collection._impl.IListImpl;

import java.util.function.Function;
import java.util.function.Predicate;

import org.eclipse.collections.impl.list.mutable.FastList;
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

    /** The mapped elements, in iteration order, as an immutable list (the mapper must not return null). */
    default <R> ObjectIterable<R> map(Function<? super E, ? extends R> mapper) {
        FastList<R> out = FastList.newList(size());
        for (E e : this) {
            out.add(mapper.apply(e));
        }
        return IListImpl.owning(out);
    }

    /** The matching elements, in iteration order, as an immutable list. */
    default ObjectIterable<E> filter(Predicate<? super E> predicate) {
        FastList<E> out = FastList.newList();
        for (E e : this) {
            if (predicate.test(e)) {
                out.add(e);
            }
        }
        return IListImpl.owning(out);
    }

    default @Nullable E firstMatchOrNull(Predicate<? super E> predicate) {
        for (E e : this) {
            if (predicate.test(e)) {
                return e;
            }
        }
        return null;
    }
}
