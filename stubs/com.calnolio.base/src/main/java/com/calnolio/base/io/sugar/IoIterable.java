/* Stand-in for the maker's com.calnolio.base io API (see README): only what the objectbase calls. */
package com.calnolio.base.io.sugar;

import java.io.Closeable;
import java.io.IOException;
import java.util.Comparator;
import java.util.stream.Collector;

/** A one-pass sequence whose steps may throw {@link IOException}; close it after use. */
public interface IoIterable<T> extends AutoCloseable {
    /**
     * The items, read once by the terminal step (collect or forEach); close() closes resource. An
     * UncheckedIOException or DirectoryIteratorException from the items surfaces as its IOException.
     */
    static <T> IoIterable<T> of(Iterable<? extends T> items, Closeable resource) {
        return IoPipeline.of(items, resource);
    }

    <R> IoIterable<R> map(IoFunction<? super T, ? extends R> mapper);

    IoIterable<T> filter(IoPredicate<? super T> predicate);

    IoIterable<T> sorted(Comparator<? super T> comparator);

    <R, A> R collect(Collector<? super T, A, R> collector) throws IOException;

    void forEach(IoConsumer<? super T> action) throws IOException;

    @Override
    void close() throws IOException;
}
