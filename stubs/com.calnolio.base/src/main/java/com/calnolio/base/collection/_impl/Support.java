/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection._impl;

import com.calnolio.base.collection.iterate.ObjectIterator;
import com.calnolio.base.collection.map.RMap;
import com.calnolio.base.scotty.underthehood.GenericReader;
import com.calnolio.base.scotty.underthehood.GenericWriter;
import com.calnolio.base.scotty.underthehood.ValueReader;
import com.calnolio.base.scotty.underthehood.ValueReader.MapInjector;
import com.calnolio.base.scotty.underthehood.ValueWriter;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Iterator;
import java.util.StringJoiner;
import java.util.function.BiConsumer;
import java.util.function.IntFunction;

import org.eclipse.collections.impl.list.mutable.FastList;
import org.jetbrains.annotations.Nullable;

/**
 * Iterator adapters and the value coding the collections share: elements go with the writer or
 * reader of their type argument, or as any value when none is given.
 */
final class Support {
    private Support() {
    }

    static <E> ObjectIterator<E> iterator(Iterator<E> iterator) {
        return new ObjectIterator<>() {
            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }

            @Override
            public E next() {
                return iterator.next();
            }
        };
    }

    static <E> E checked(E element) {
        if (element == null) {
            throw new NullPointerException("collections hold no nulls");
        }
        return element;
    }

    /** Writes a value with the writer for the given type argument, or as any value when none is given. */
    @SuppressWarnings("unchecked")
    static void write(ValueWriter writer, GenericWriter<?> @Nullable [] writers, int index, Object value) throws IOException {
        if (writers != null && index < writers.length && writers[index] != null) {
            ((GenericWriter<Object>) writers[index]).write(writer, value);
        } else {
            writer.writeAny(value);
        }
    }

    /** The counterpart of {@link #write}. */
    @SuppressWarnings("unchecked")
    static <E> E read(ValueReader reader, GenericReader<?> @Nullable [] readers, int index) throws IOException {
        return (E) checked(elementReader(readers, index).read(reader));
    }

    /** Writes the elements as one sequence value, each with the writer for type argument 0. */
    static void writeSequence(ValueWriter writer, GenericWriter<?> @Nullable [] writers, Iterable<?> elements) throws IOException {
        FastList<Object> items = FastList.newList(elements);
        writer.writeSequence(items.size(), w -> {
            for (Object e : items) {
                write(w, writers, 0, e);
            }
        });
    }

    /** Writes the entries as one map value: key with type argument 0, value with 1. */
    static void writeMap(ValueWriter writer, GenericWriter<?> @Nullable [] writers, Iterable<? extends RMap.Entry<?, ?>> entries)
            throws IOException {
        FastList<RMap.Entry<?, ?>> items = FastList.newList(entries);
        writer.writeMap(items.size(), w -> {
            for (RMap.Entry<?, ?> e : items) {
                write(w, writers, 0, e.key());
                write(w, writers, 1, e.value());
            }
        });
    }

    /** Reads a sequence value into the container made by create. */
    static <C> C readSequence(ValueReader reader, GenericReader<?> @Nullable [] readers, IntFunction<C> create,
                              BiConsumer<C, Object> inject) throws IOException {
        return reader.readSequence(create::apply, (C c, Object e) -> inject.accept(c, checked(e)), c -> c, elementReader(readers, 0));
    }

    /** Reads a map value into the container made by create. */
    static <C> C readMap(ValueReader reader, GenericReader<?> @Nullable [] readers, IntFunction<C> create,
                         MapInjector<C, Object, Object> inject) throws IOException {
        return reader.readMap(create::apply, inject, c -> c, elementReader(readers, 0), elementReader(readers, 1));
    }

    @SuppressWarnings("unchecked")
    private static GenericReader<Object> elementReader(GenericReader<?> @Nullable [] readers, int index) {
        return readers != null && index < readers.length && readers[index] != null
                ? (GenericReader<Object>) readers[index] : ValueReader::readAny;
    }

    /** A new array of the given length that starts with the first count values of the given primitive array. */
    @SuppressWarnings("unchecked")
    static <A> A copyOf(A array, int count, int length) {
        A copy = (A) Array.newInstance(array.getClass().getComponentType(), length);
        System.arraycopy(array, 0, copy, 0, count);
        return copy;
    }

    /** A primitive array as "[a, b, c]". */
    static String arrayToString(Object array) {
        StringJoiner joiner = new StringJoiner(", ", "[", "]");
        for (int i = 0; i < Array.getLength(array); i++) {
            joiner.add(String.valueOf(Array.get(array, i)));
        }
        return joiner.toString();
    }

    static String toString(Iterable<?> elements) {
        return toString(elements, "[", "]");
    }

    static String toString(Iterable<?> elements, String open, String close) {
        StringJoiner joiner = new StringJoiner(", ", open, close);
        elements.forEach(e -> joiner.add(String.valueOf(e)));
        return joiner.toString();
    }
}
