/* Stand-in for the maker's com.calnolio.base io API (see README): the implementation behind IoIterable.of. */
package com.calnolio.base.io.sugar;

import java.io.Closeable;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.DirectoryIteratorException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.stream.Collector;

/** Each step pushes its elements into the next one when a terminal step runs. */
final class IoPipeline<T> implements IoIterable<T> {
    /** Pushes every element into sink. */
    private interface Source<T> {
        void run(IoConsumer<? super T> sink) throws IOException;
    }

    private final Source<T> source;
    private final Closeable resource;

    private IoPipeline(Source<T> source, Closeable resource) {
        this.source = source;
        this.resource = resource;
    }

    static <T> IoPipeline<T> of(Iterable<? extends T> items, Closeable resource) {
        return new IoPipeline<>(sink -> {
            try {
                for (T item : items) {
                    sink.accept(item);
                }
            } catch (UncheckedIOException e) {
                throw e.getCause();
            } catch (DirectoryIteratorException e) {
                throw e.getCause();
            }
        }, resource);
    }

    @Override
    public <R> IoIterable<R> map(IoFunction<? super T, ? extends R> mapper) {
        return new IoPipeline<R>(sink -> source.run(item -> sink.accept(mapper.apply(item))), resource);
    }

    @Override
    public IoIterable<T> filter(IoPredicate<? super T> predicate) {
        return new IoPipeline<T>(sink -> source.run(item -> {
            if (predicate.test(item)) {
                sink.accept(item);
            }
        }), resource);
    }

    @Override
    public IoIterable<T> sorted(Comparator<? super T> comparator) {
        return new IoPipeline<T>(sink -> {
            List<T> all = new ArrayList<>();
            source.run(all::add);
            all.sort(comparator);
            for (T item : all) {
                sink.accept(item);
            }
        }, resource);
    }

    @Override
    public <R, A> R collect(Collector<? super T, A, R> collector) throws IOException {
        A container = collector.supplier().get();
        BiConsumer<A, ? super T> accumulator = collector.accumulator();
        source.run(item -> accumulator.accept(container, item));
        return collector.finisher().apply(container);
    }

    @Override
    public void forEach(IoConsumer<? super T> action) throws IOException {
        source.run(action);
    }

    @Override
    public void close() throws IOException {
        resource.close();
    }
}
