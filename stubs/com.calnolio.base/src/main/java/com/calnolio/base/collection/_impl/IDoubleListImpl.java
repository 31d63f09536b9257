/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection._impl;

import com.calnolio.base.collection.list.IDoubleList;
import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;
import com.calnolio.base.scotty.underthehood.ValueWriter;

import java.io.IOException;

/** The immutable double list. */
public final class IDoubleListImpl extends IPrimitiveListBase<double[]> implements IDoubleList {
    public static final IDoubleListImpl EMPTY = new IDoubleListImpl(new double[0]);

    private IDoubleListImpl(double[] values) {
        super(values);
    }

    /** The list of the given values, which nobody may change afterwards; EMPTY for none. */
    public static IDoubleListImpl of(double[] values) {
        return values.length == 0 ? EMPTY : new IDoubleListImpl(values);
    }

    static IDoubleListImpl read(BeamableObjectReader reader) throws IOException {
        IDoubleListImpl list = of(reader.position("value").readDoubleArray());
        reader.validate(list, IDoubleList.BEAM_INFO);
        return list;
    }

    static void $write(IDoubleListImpl list, ValueWriter writer) throws IOException {
        writer.writeDoubleArray(list.values);
    }

    @Override
    public BeamId beamId() {
        return IDoubleList.BEAM_INFO.beamId();
    }
}
