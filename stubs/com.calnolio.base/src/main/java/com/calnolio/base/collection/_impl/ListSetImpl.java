/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection._impl;

import com.calnolio.base.collection.WCollection;
import com.calnolio.base.collection.listset.WListSet;
import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;
import com.calnolio.base.scotty.underthehood.GenericReader;
import com.calnolio.base.scotty.underthehood.objectbase.ObjectbasedListSet;

import java.io.IOException;
import java.util.Collections;

/**
 * The mutable list-set. Its elements are the keys of an inner linked map (values Boolean.TRUE),
 * which the objectbase treats as a separate collection with its own oid.
 */
public final class ListSetImpl<E> extends SetImpl<E> implements WListSet<E>, ObjectbasedListSet<E> {
    private final LinkedMapImpl<E, Boolean> innerMap;

    public ListSetImpl() {
        this(new LinkedMapImpl<>());
    }

    private ListSetImpl(LinkedMapImpl<E, Boolean> innerMap) {
        super(Collections.newSetFromMap(innerMap.items));
        this.innerMap = innerMap;
    }

    static ListSetImpl<?> read(BeamableObjectReader reader, GenericReader<?>[] readers) throws IOException {
        return (ListSetImpl<?>) new ListSetImpl<>().readValue(reader, readers);
    }

    @Override
    public BeamId beamId() {
        return WListSet.BEAM_INFO.beamId();
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public WCollection<E> _innerMap() {
        return (WCollection) innerMap;
    }

    @Override
    public ListSetImpl<E> _clone(boolean withContent) {
        ListSetImpl<E> clone = new ListSetImpl<>();
        if (withContent) {
            clone.items.addAll(items);
        }
        return clone;
    }
}
