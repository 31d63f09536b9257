/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection._impl;

import com.calnolio.base.collection.list.IBooleanList;
import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;
import com.calnolio.base.scotty.underthehood.ValueWriter;

import java.io.IOException;

import org.eclipse.collections.api.list.primitive.ImmutableBooleanList;
import org.eclipse.collections.impl.factory.primitive.BooleanLists;

/** The immutable boolean list, held in an eclipse-collections {@link ImmutableBooleanList}. */
public final class IBooleanListImpl extends Base implements IBooleanList {
    public static final IBooleanListImpl EMPTY = new IBooleanListImpl(BooleanLists.immutable.empty());
    private final ImmutableBooleanList items;

    private IBooleanListImpl(ImmutableBooleanList items) {
        this.items = items;
    }

    /** The list of the given values; EMPTY for none. */
    public static IBooleanListImpl of(boolean[] values) {
        return values.length == 0 ? EMPTY : new IBooleanListImpl(BooleanLists.immutable.with(values));
    }

    static IBooleanListImpl read(BeamableObjectReader reader) throws IOException {
        IBooleanListImpl list = of(reader.position("value").readBooleanArray());
        reader.validate(list, IBooleanList.BEAM_INFO);
        return list;
    }

    static void $write(IBooleanListImpl list, ValueWriter writer) throws IOException {
        writer.writeBooleanArray(list.items.toArray());
    }

    @Override
    public BeamId beamId() {
        return IBooleanList.BEAM_INFO.beamId();
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public boolean get(int index) {
        return items.get(index);
    }

    @Override
    public boolean[] toArray() {
        return items.toArray();
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof IBooleanListImpl other && items.equals(other.items);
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
