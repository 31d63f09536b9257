/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection._impl;

import com.calnolio.base.collection.list.IDoubleList;
import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;
import com.calnolio.base.scotty.underthehood.ValueWriter;

import java.io.IOException;

import org.eclipse.collections.api.list.primitive.ImmutableDoubleList;
import org.eclipse.collections.impl.factory.primitive.DoubleLists;

/** The immutable double list, held in an eclipse-collections {@link ImmutableDoubleList}. */
public final class IDoubleListImpl extends Base implements IDoubleList {
    public static final IDoubleListImpl EMPTY = new IDoubleListImpl(DoubleLists.immutable.empty());
    private final ImmutableDoubleList items;

    private IDoubleListImpl(ImmutableDoubleList items) {
        this.items = items;
    }

    /** The list of the given values; EMPTY for none. */
    public static IDoubleListImpl of(double[] values) {
        return values.length == 0 ? EMPTY : new IDoubleListImpl(DoubleLists.immutable.with(values));
    }

    static IDoubleListImpl read(BeamableObjectReader reader) throws IOException {
        IDoubleListImpl list = of(reader.position("value").readDoubleArray());
        reader.validate(list, IDoubleList.BEAM_INFO);
        return list;
    }

    static void $write(IDoubleListImpl list, ValueWriter writer) throws IOException {
        writer.writeDoubleArray(list.items.toArray());
    }

    @Override
    public BeamId beamId() {
        return IDoubleList.BEAM_INFO.beamId();
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public double get(int index) {
        return items.get(index);
    }

    @Override
    public double[] toArray() {
        return items.toArray();
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof IDoubleListImpl other && items.equals(other.items);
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
