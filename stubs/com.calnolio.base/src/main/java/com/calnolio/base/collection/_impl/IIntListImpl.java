/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection._impl;

import com.calnolio.base.collection.list.IIntList;
import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;
import com.calnolio.base.scotty.underthehood.ValueWriter;

import java.io.IOException;

/** The immutable int list. */
public final class IIntListImpl extends IPrimitiveListBase<int[]> implements IIntList {
    public static final IIntListImpl EMPTY = new IIntListImpl(new int[0]);

    private IIntListImpl(int[] values) {
        super(values);
    }

    /** The list of the given values, which nobody may change afterwards; EMPTY for none. */
    public static IIntListImpl of(int[] values) {
        return values.length == 0 ? EMPTY : new IIntListImpl(values);
    }

    static IIntListImpl read(BeamableObjectReader reader) throws IOException {
        IIntListImpl list = of(reader.position("value").readIntArray());
        reader.validate(list, IIntList.BEAM_INFO);
        return list;
    }

    static void $write(IIntListImpl list, ValueWriter writer) throws IOException {
        writer.writeIntArray(list.values);
    }

    @Override
    public BeamId beamId() {
        return IIntList.BEAM_INFO.beamId();
    }

    @Override
    public int size() {
        return values.length;
    }

    @Override
    public int get(int index) {
        return values[index];
    }

    @Override
    public int[] toArray() {
        return values.clone();
    }
}
