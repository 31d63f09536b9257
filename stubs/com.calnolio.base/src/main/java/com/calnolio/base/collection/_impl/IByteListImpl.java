/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection._impl;

import com.calnolio.base.collection.list.IByteList;
import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;
import com.calnolio.base.scotty.underthehood.ValueWriter;

import java.io.IOException;

/** The immutable byte list. */
public final class IByteListImpl extends IPrimitiveListBase<byte[]> implements IByteList {
    public static final IByteListImpl EMPTY = new IByteListImpl(new byte[0]);

    private IByteListImpl(byte[] values) {
        super(values);
    }

    /** The list of the given values, which nobody may change afterwards; EMPTY for none. */
    public static IByteListImpl of(byte[] values) {
        return values.length == 0 ? EMPTY : new IByteListImpl(values);
    }

    static IByteListImpl read(BeamableObjectReader reader) throws IOException {
        IByteListImpl list = of(reader.position("value").readByteArray());
        reader.validate(list, IByteList.BEAM_INFO);
        return list;
    }

    static void $write(IByteListImpl list, ValueWriter writer) throws IOException {
        writer.writeByteArray(list.values);
    }

    @Override
    public BeamId beamId() {
        return IByteList.BEAM_INFO.beamId();
    }

    @Override
    public byte[] toArray() {
        return values.clone();
    }
}
