/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection._impl;

import com.calnolio.base.collection.listset.IListSet;
import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;
import com.calnolio.base.scotty.underthehood.GenericReader;

import java.io.IOException;
import java.util.LinkedHashSet;

/** The immutable list-set: a {@link LinkedHashSet} that is never changed after construction. */
public final class IListSetImpl<E> extends ISetImpl<E> implements IListSet<E> {
    private static final IListSetImpl<Object> EMPTY = new IListSetImpl<>(new LinkedHashSet<>(0));

    private IListSetImpl(LinkedHashSet<E> items) {
        super(items);
    }

    @SuppressWarnings("unchecked")
    public static <E> IListSetImpl<E> empty() {
        return (IListSetImpl<E>) EMPTY;
    }

    /** Takes over the given set, which nobody may change afterwards. */
    public static <E> IListSetImpl<E> owning(LinkedHashSet<E> items) {
        items.forEach(Support::checked);
        return items.isEmpty() ? empty() : new IListSetImpl<>(items);
    }

    static IListSetImpl<?> read(BeamableObjectReader reader, GenericReader<?>[] readers) throws IOException {
        LinkedHashSet<Object> items = Support.readSequence(reader.position("value"), readers, size -> new LinkedHashSet<>(), LinkedHashSet::add);
        IListSetImpl<?> set = owning(items);
        reader.validate(set, IListSet.BEAM_INFO);
        return set;
    }

    @Override
    public BeamId beamId() {
        return IListSet.BEAM_INFO.beamId();
    }
}
