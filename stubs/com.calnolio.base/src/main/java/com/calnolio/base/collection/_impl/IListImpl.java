/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection._impl;

import com.calnolio.base.collection.iterate.ObjectIterable;
import com.calnolio.base.collection.iterate.ObjectIterator;
import com.calnolio.base.collection.list.IList;
import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;
import com.calnolio.base.scotty.underthehood.GenericReader;
import com.calnolio.base.scotty.underthehood.GenericWriter;
import com.calnolio.base.scotty.underthehood.ValueWriter;

import java.io.IOException;

import org.eclipse.collections.impl.list.mutable.FastList;

/** The immutable list: a {@link FastList} that is never changed after construction. */
public final class IListImpl<E> extends Base implements IList<E> {
    private static final IListImpl<Object> EMPTY = new IListImpl<>(FastList.newList(0));
    private final FastList<E> items;

    private IListImpl(FastList<E> items) {
        this.items = items;
    }

    @SuppressWarnings("unchecked")
    public static <E> IListImpl<E> empty() {
        return (IListImpl<E>) EMPTY;
    }

    /** Takes over the given list, which nobody may change afterwards. */
    public static <E> IListImpl<E> owning(FastList<E> items) {
        items.forEach(Support::checked);
        return items.isEmpty() ? empty() : new IListImpl<>(items);
    }

    @SuppressWarnings("unchecked")
    public static <E> IListImpl<E> copyOf(ObjectIterable<? extends E> elements) {
        if (elements instanceof IListImpl<?> list) {
            return (IListImpl<E>) list;
        }
        FastList<E> items = FastList.newList(elements.size());
        elements.forEach(items::add);
        return owning(items);
    }

    static IListImpl<?> read(BeamableObjectReader reader, GenericReader<?>[] readers) throws IOException {
        IListImpl<?> list = owning(Support.readSequence(reader.position("value"), readers, FastList::newList, FastList::add));
        reader.validate(list, IList.BEAM_INFO);
        return list;
    }

    static void $write(IListImpl<?> list, ValueWriter writer, GenericWriter<?>[] writers) throws IOException {
        Support.writeSequence(writer, writers, list.items);
    }

    @Override
    public BeamId beamId() {
        return IList.BEAM_INFO.beamId();
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public E get(int index) {
        return items.get(index);
    }

    @Override
    public ObjectIterator<E> iterator() {
        return Support.iterator(items.iterator());
    }

    @Override
    public int indexOf(Object element) {
        return items.indexOf(element);
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof IListImpl<?> other && items.equals(other.items);
    }

    @Override
    public int hashCode() {
        return items.hashCode();
    }

    @Override
    public String toString() {
        return items.toString();
    }
}
