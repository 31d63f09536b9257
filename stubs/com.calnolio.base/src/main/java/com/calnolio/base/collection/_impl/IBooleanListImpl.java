/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection._impl;

import com.calnolio.base.collection.list.IBooleanList;
import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;
import com.calnolio.base.scotty.underthehood.ValueWriter;

import java.io.IOException;

/** The immutable boolean list. */
public final class IBooleanListImpl extends IPrimitiveListBase<boolean[]> implements IBooleanList {
    public static final IBooleanListImpl EMPTY = new IBooleanListImpl(new boolean[0]);

    private IBooleanListImpl(boolean[] values) {
        super(values);
    }

    /** The list of the given values, which nobody may change afterwards; EMPTY for none. */
    public static IBooleanListImpl of(boolean[] values) {
        return values.length == 0 ? EMPTY : new IBooleanListImpl(values);
    }

    static IBooleanListImpl read(BeamableObjectReader reader) throws IOException {
        IBooleanListImpl list = of(reader.position("value").readBooleanArray());
        reader.validate(list, IBooleanList.BEAM_INFO);
        return list;
    }

    static void $write(IBooleanListImpl list, ValueWriter writer) throws IOException {
        writer.writeBooleanArray(list.values);
    }

    @Override
    public BeamId beamId() {
        return IBooleanList.BEAM_INFO.beamId();
    }
}
