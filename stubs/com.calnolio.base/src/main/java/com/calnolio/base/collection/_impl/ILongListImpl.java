/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection._impl;

import com.calnolio.base.collection.list.ILongList;
import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;
import com.calnolio.base.scotty.underthehood.ValueWriter;

import java.io.IOException;

import org.eclipse.collections.api.list.primitive.ImmutableLongList;
import org.eclipse.collections.impl.factory.primitive.LongLists;

/** The immutable long list, held in an eclipse-collections {@link ImmutableLongList}. */
public final class ILongListImpl extends Base implements ILongList {
    public static final ILongListImpl EMPTY = new ILongListImpl(LongLists.immutable.empty());
    private final ImmutableLongList items;

    private ILongListImpl(ImmutableLongList items) {
        this.items = items;
    }

    /** The list of the given values; EMPTY for none. */
    public static ILongListImpl of(long[] values) {
        return values.length == 0 ? EMPTY : new ILongListImpl(LongLists.immutable.with(values));
    }

    static ILongListImpl read(BeamableObjectReader reader) throws IOException {
        ILongListImpl list = of(reader.position("value").readLongArray());
        reader.validate(list, ILongList.BEAM_INFO);
        return list;
    }

    static void $write(ILongListImpl list, ValueWriter writer) throws IOException {
        writer.writeLongArray(list.items.toArray());
    }

    @Override
    public BeamId beamId() {
        return ILongList.BEAM_INFO.beamId();
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public long get(int index) {
        return items.get(index);
    }

    @Override
    public long[] toArray() {
        return items.toArray();
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof ILongListImpl other && items.equals(other.items);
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
