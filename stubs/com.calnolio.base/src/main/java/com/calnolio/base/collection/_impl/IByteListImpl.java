/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection._impl;

import com.calnolio.base.collection.list.IByteList;
import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;
import com.calnolio.base.scotty.underthehood.ValueWriter;

import java.io.IOException;

import org.eclipse.collections.api.list.primitive.ImmutableByteList;
import org.eclipse.collections.impl.factory.primitive.ByteLists;

/** The immutable byte list, held in an eclipse-collections {@link ImmutableByteList}. */
public final class IByteListImpl extends Base implements IByteList {
    public static final IByteListImpl EMPTY = new IByteListImpl(ByteLists.immutable.empty());
    private final ImmutableByteList items;

    private IByteListImpl(ImmutableByteList items) {
        this.items = items;
    }

    /** The list of the given values; EMPTY for none. */
    public static IByteListImpl of(byte[] values) {
        return values.length == 0 ? EMPTY : new IByteListImpl(ByteLists.immutable.with(values));
    }

    static IByteListImpl read(BeamableObjectReader reader) throws IOException {
        IByteListImpl list = of(reader.position("value").readByteArray());
        reader.validate(list, IByteList.BEAM_INFO);
        return list;
    }

    static void $write(IByteListImpl list, ValueWriter writer) throws IOException {
        writer.writeByteArray(list.items.toArray());
    }

    @Override
    public BeamId beamId() {
        return IByteList.BEAM_INFO.beamId();
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public byte get(int index) {
        return items.get(index);
    }

    @Override
    public byte[] toArray() {
        return items.toArray();
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof IByteListImpl other && items.equals(other.items);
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
