/*
 * Provides lazy iterator adapters: one filters by a predicate, one skips members of a set, and one
 * runs through several iterators in turn. createAddRemoveIterator joins the last two, yielding the
 * elements of removeIter that are not in addedSet and then all of addIter. The filtering adapters
 * pull at most one element ahead into a field during hasNext, and next hands that element out and
 * clears the field. As a result, hasNext may be called any number of times between next calls
 * without losing elements.
 */
package com.calnolio.objectbase._internal;

import com.calnolio.base.collection.iterate.ObjectIterable;
import com.calnolio.base.collection.iterate.ObjectIterator;
import com.calnolio.base.collection.list.WList;
import com.calnolio.base.collection.set.RSet;
import com.calnolio.base.superjava.EnhancedBySuperJava;

import java.util.NoSuchElementException;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;

@EnhancedBySuperJava
public final class Iterators {

    private Iterators() {
        throw new UnsupportedOperationException("util class");
    }

    /**
     * Returns an iterator over all elements of {@code removeIter} that are not contained in
     * {@code addedSet}, followed by all elements of {@code addIter}.
     */
    @NotNull
    public static <E> ObjectIterator<@NotNull E> createAddRemoveIterator(
            @NotNull ObjectIterator<@NotNull E> removeIter,
            @NotNull ObjectIterator<@NotNull E> addIter,
            @NotNull RSet<@NotNull E> addedSet) {
        // For example, removeIter over a, b, c with addedSet {b} and addIter over d yields a, c,
        // d.
        ConcatIterator<E> result = new ConcatIterator<>();
        // addedSet is consulted at each hasNext rather than copied, so its contents at the moment
        // an element is reached decide whether that element is skipped.
        result.append(new ExcludingIterator<>(addedSet, removeIter));
        result.append(addIter);
        return result;
    }

    @EnhancedBySuperJava
    public static final class FilterIterator<T> implements ObjectIterator<@NotNull T> {

        private final ObjectIterator<@NotNull ? extends T> source;
        private final Predicate<@NotNull T> predicate;
        /**
         * Holds an element that passed the predicate but has not been returned yet. Null means
         * nothing is buffered, which relies on the source never yielding null.
         */
        private T nextValue;

        public FilterIterator(@NotNull ObjectIterator<@NotNull ? extends T> source,
                              @NotNull Predicate<@NotNull T> predicate) {
            this.source = source;
            this.predicate = predicate;
        }

        @Override
        public boolean hasNext() {
            // Loops past rejected elements, so one call may consume many source elements. It
            // returns false only when the source is exhausted and nothing is buffered.
            while (true) {
                if (this.nextValue != null) return true;
                if (!this.source.hasNext()) return false;

                this.nextValue = this.source.next();
                if (!this.predicate.test(this.nextValue)) this.nextValue = null;
            }
        }

        @Override
        public @NotNull
        T next() {
            // Calling hasNext here fills the buffer when next is called without a prior hasNext.
            if (!hasNext()) throw new NoSuchElementException();
            T tmp = this.nextValue;
            // Clearing the buffer makes the following hasNext fetch a fresh element.
            this.nextValue = null;
            return tmp;
        }

    }

    @EnhancedBySuperJava
    private static final class ExcludingIterator<E> implements ObjectIterator<@NotNull E> {

        private E nextValue;
        private final RSet<@NotNull E> excluded;
        private final ObjectIterator<@NotNull E> source;

        private ExcludingIterator(@NotNull RSet<@NotNull E> excluded,
                                  @NotNull final ObjectIterator<@NotNull E> source) {
            this.source = source;
            this.excluded = excluded;
        }

        @Override
        public boolean hasNext() {
            // A buffered element is reported before the source is read again, so repeated hasNext
            // calls do not skip elements.
            if (this.nextValue != null) return true;
            while (this.source.hasNext()) {
                final E val = this.source.next();
                // Excluded elements are consumed and dropped. For example, source 1, 2, 3 with
                // excluded {2} buffers 1 and then 3.
                if (!this.excluded.contains(val)) {
                    this.nextValue = val;
                    return true;
                }
            }
            return false;
        }

        @Override
        public @NotNull E next() {
            if (!hasNext()) throw new NoSuchElementException();
            final E tmp = this.nextValue;
            this.nextValue = null;
            return tmp;
        }

    }

    @EnhancedBySuperJava
    private static final class ConcatIterator<T> implements ObjectIterator<T> {

        /**
         * Parts are kept in append order and never removed. currentIndex marks the next part to
         * open.
         */
        private final WList<ObjectIterator<? extends T>> pending = WList.of();

        private int currentIndex;
        private ObjectIterator<? extends T> current;

        @NotNull
        public static <T> ObjectIterator<T> fromIterables(
                @NotNull ObjectIterable<? extends ObjectIterable<T>> parts) {
            ConcatIterator<T> r = new ConcatIterator<>();
            // Each part's iterator is created here, before iteration starts.
            for (final ObjectIterable<T> part : parts) r.append(part.iterator());
            return r;
        }

        @NotNull
        public static <T> ObjectIterator<T> fromIterators(
                @NotNull ObjectIterable<? extends ObjectIterator<T>> parts) {
            ConcatIterator<T> r = new ConcatIterator<>();
            for (final ObjectIterator<T> part : parts) r.append(part);
            return r;
        }

        private void append(@NotNull ObjectIterator<? extends T> part) {
            this.pending.inject(part);
        }

        @Override
        public boolean hasNext() {
            while (true) {
                // Moves to the next pending part only when the current one is exhausted, so empty
                // parts are skipped. For example, with parts [] and [x], x is reached after two
                // advances.
                if (this.current != null && this.current.hasNext()) return true;
                if (this.currentIndex >= this.pending.size()) return false;
                this.current = this.pending.get(this.currentIndex);
                this.currentIndex += 1;
            }
        }

        @Override
        public @NotNull
        T next() {
            if (!hasNext()) throw new NoSuchElementException();
            // hasNext has left current on a part that still has an element, so next is delegated
            // to it.
            return this.current.next();
        }

    }

}
