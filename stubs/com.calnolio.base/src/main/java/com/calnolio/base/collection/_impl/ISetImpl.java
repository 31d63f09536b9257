/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection._impl;

import com.calnolio.base.collection.iterate.ObjectIterator;
import com.calnolio.base.collection.set.ISet;
import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;
import com.calnolio.base.scotty.underthehood.GenericReader;
import com.calnolio.base.scotty.underthehood.GenericWriter;
import com.calnolio.base.scotty.underthehood.ValueWriter;

import java.io.IOException;
import java.util.Set;

import org.eclipse.collections.impl.set.mutable.UnifiedSet;

/** The immutable set: a {@link UnifiedSet} that is never changed after construction. */
public class ISetImpl<E> extends Base implements ISet<E> {
    private static final ISetImpl<Object> EMPTY = new ISetImpl<>(UnifiedSet.newSet(0));
    final Set<E> items;

    ISetImpl(Set<E> items) {
        this.items = items;
    }

    @SuppressWarnings("unchecked")
    public static <E> ISetImpl<E> empty() {
        return (ISetImpl<E>) EMPTY;
    }

    /** Takes over the given set, which nobody may change afterwards. */
    public static <E> ISetImpl<E> owning(UnifiedSet<E> items) {
        items.forEach(Support::checked);
        return items.isEmpty() ? empty() : new ISetImpl<>(items);
    }

    static ISetImpl<?> read(BeamableObjectReader reader, GenericReader<?>[] readers) throws IOException {
        ISetImpl<?> set = owning(Support.readSequence(reader.position("value"), readers, UnifiedSet::newSet, UnifiedSet::add));
        reader.validate(set, ISet.BEAM_INFO);
        return set;
    }

    static void $write(ISetImpl<?> set, ValueWriter writer, GenericWriter<?>[] writers) throws IOException {
        Support.writeSequence(writer, writers, set.items);
    }

    @Override
    public BeamId beamId() {
        return ISet.BEAM_INFO.beamId();
    }

    @Override
    public final int size() {
        return items.size();
    }

    @Override
    public final boolean contains(Object element) {
        return items.contains(element);
    }

    @Override
    public final ObjectIterator<E> iterator() {
        return Support.iterator(items.iterator());
    }

    @Override
    public final boolean equals(Object o) {
        return this == o || o != null && o.getClass() == getClass() && items.equals(((ISetImpl<?>) o).items);
    }

    @Override
    public final int hashCode() {
        return items.hashCode();
    }

    @Override
    public final String toString() {
        return Support.toString(items);
    }
}
