/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection._impl;

import com.calnolio.base.collection.list.ILongList;
import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;
import com.calnolio.base.scotty.underthehood.ValueWriter;

import java.io.IOException;

/** The immutable long list. */
public final class ILongListImpl extends IPrimitiveListBase<long[]> implements ILongList {
    public static final ILongListImpl EMPTY = new ILongListImpl(new long[0]);

    private ILongListImpl(long[] values) {
        super(values);
    }

    /** The list of the given values, which nobody may change afterwards; EMPTY for none. */
    public static ILongListImpl of(long[] values) {
        return values.length == 0 ? EMPTY : new ILongListImpl(values);
    }

    static ILongListImpl read(BeamableObjectReader reader) throws IOException {
        ILongListImpl list = of(reader.position("value").readLongArray());
        reader.validate(list, ILongList.BEAM_INFO);
        return list;
    }

    static void $write(ILongListImpl list, ValueWriter writer) throws IOException {
        writer.writeLongArray(list.values);
    }

    @Override
    public BeamId beamId() {
        return ILongList.BEAM_INFO.beamId();
    }
}
