/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection._impl;

import com.calnolio.base.collection.list.IIntList;
import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;
import com.calnolio.base.scotty.underthehood.ValueWriter;

import java.io.IOException;
import java.util.Arrays;
import java.util.function.IntUnaryOperator;

import org.eclipse.collections.api.list.primitive.ImmutableIntList;
import org.eclipse.collections.impl.factory.primitive.IntLists;

/** The immutable int list, held in an eclipse-collections {@link ImmutableIntList}. */
public final class IIntListImpl extends Base implements IIntList {
    public static final IIntListImpl EMPTY = new IIntListImpl(IntLists.immutable.empty());
    private final ImmutableIntList items;

    private IIntListImpl(ImmutableIntList items) {
        this.items = items;
    }

    /** The list of the given values; EMPTY for none. */
    public static IIntListImpl of(int[] values) {
        return values.length == 0 ? EMPTY : new IIntListImpl(IntLists.immutable.with(values));
    }

    static IIntListImpl read(BeamableObjectReader reader) throws IOException {
        IIntListImpl list = of(reader.position("value").readIntArray());
        reader.validate(list, IIntList.BEAM_INFO);
        return list;
    }

    static void $write(IIntListImpl list, ValueWriter writer) throws IOException {
        writer.writeIntArray(list.items.toArray());
    }

    @Override
    public BeamId beamId() {
        return IIntList.BEAM_INFO.beamId();
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public int get(int index) {
        return items.get(index);
    }

    @Override
    public int[] toArray() {
        return items.toArray();
    }

    @Override
    public int first() {
        return items.getFirst();
    }

    @Override
    public int last() {
        return items.getLast();
    }

    @Override
    public IIntListImpl map(IntUnaryOperator mapper) {
        return of(Arrays.stream(items.toArray()).map(mapper).toArray());
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof IIntListImpl other && items.equals(other.items);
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
