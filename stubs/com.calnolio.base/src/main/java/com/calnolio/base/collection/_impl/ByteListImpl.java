/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection._impl;

import com.calnolio.base.collection.iterate.ByteIterator;
import com.calnolio.base.collection.list.WByteList;
import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;
import com.calnolio.base.scotty.underthehood.ValueWriter;
import com.calnolio.base.scotty.underthehood.objectbase.ByteListChangeManager;
import com.calnolio.base.scotty.underthehood.objectbase.Objectbase;
import com.calnolio.base.scotty.underthehood.objectbase.ObjectbasedByteList;
import com.calnolio.base.scotty.underthehood.objectbase.Txn;

import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;

import org.eclipse.collections.impl.list.mutable.primitive.ByteArrayList;

/** The mutable byte list. */
public final class ByteListImpl extends PrimitiveListBase<byte[], ByteListChangeManager> implements ObjectbasedByteList<WByteList> {
    public ByteListImpl() {
        this(new byte[0]);
    }

    private ByteListImpl(byte[] values) {
        super(values);
    }

    ByteListImpl(BeamableObjectReader reader) throws IOException {
        super(reader.position("value").readByteArray());
        reader.validate(this, WByteList.BEAM_INFO);
    }

    static void $write(ByteListImpl list, ValueWriter writer) throws IOException {
        writer.writeByteArray(list.visible());
    }

    @Override
    public BeamId beamId() {
        return WByteList.BEAM_INFO.beamId();
    }

    @Override
    ByteListChangeManager changeManager(Objectbase objectbase) {
        return objectbase.byteListChangeManager();
    }

    @Override
    byte[] toArray(Txn txn) {
        return cm(txn).toArray(this, txn);
    }

    @Override
    public byte[] toArray() {
        return visible();
    }

    @Override
    public void inject(byte[] values, int offset, int length) {
        byte[] copy = Arrays.copyOfRange(values, offset, offset + length);
        run(t -> cm(t).inject(this, copy, 0, length, t), () -> _inject(copy, 0, length), "inject", (Object) copy);
    }

    @Override
    public void replaceAt(int index, byte[] values, int offset, int length) {
        byte[] copy = Arrays.copyOfRange(values, offset, offset + length);
        run(t -> cm(t).replaceAt(this, index, copy, 0, length, t), () -> _replaceAt(index, copy, 0, length), "replaceAt", index, copy);
    }

    @Override
    public void clear() {
        run(t -> cm(t).clear(this, t), this::_clear, "clear");
    }

    @Override
    public byte _get(int index) {
        return values[Objects.checkIndex(index, size)];
    }

    @Override
    public ByteIterator _iterator() {
        org.eclipse.collections.api.iterator.ByteIterator it = ByteArrayList.newListWith(_toArray()).byteIterator();
        return new ByteIterator() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public byte next() {
                return it.next();
            }
        };
    }

    @Override
    public void _reset(ObjectbasedByteList<WByteList> from) {
        reset(from._toArray());
    }

    @Override
    public void _inject(byte value) {
        grow(1);
        values[size++] = value;
    }

    @Override
    public void _replaceAt(int index, byte value) {
        values[Objects.checkIndex(index, size)] = value;
    }

    @Override
    public ByteListImpl _clone(boolean withContent) {
        return new ByteListImpl(withContent ? _toArray() : new byte[0]);
    }
}
