/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection._impl;

import com.calnolio.base.collection.iterate.ByteIterator;
import com.calnolio.base.collection.list.WByteList;
import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;
import com.calnolio.base.scotty.underthehood.ValueWriter;
import com.calnolio.base.scotty.underthehood.objectbase.ChangeManager;
import com.calnolio.base.scotty.underthehood.objectbase.ByteListChangeManager;
import com.calnolio.base.scotty.underthehood.objectbase.Objectbase;
import com.calnolio.base.scotty.underthehood.objectbase.ObjectbasedByteList;
import com.calnolio.base.scotty.underthehood.objectbase.Txn;

import java.io.IOException;
import java.util.Arrays;

import org.eclipse.collections.impl.list.mutable.primitive.ByteArrayList;

/** The mutable byte list, backed by a {@link ByteArrayList}. */
public final class ByteListImpl extends MutableBase<ByteListChangeManager> implements ObjectbasedByteList<WByteList> {
    private final ByteArrayList items = new ByteArrayList();

    public ByteListImpl() {
    }

    ByteListImpl(BeamableObjectReader reader) throws IOException {
        items.addAll(reader.position("value").readByteArray());
        reader.validate(this, WByteList.BEAM_INFO);
    }

    static void $write(ByteListImpl list, ValueWriter writer) throws IOException {
        writer.writeByteArray(list.toArray());
    }

    @Override
    public BeamId beamId() {
        return WByteList.BEAM_INFO.beamId();
    }

    @Override
    ChangeManager<?> changeManager(Objectbase objectbase) {
        return objectbase.byteListChangeManager();
    }

    private static ByteListChangeManager cm(Txn txn) {
        return txn.objectbase().byteListChangeManager();
    }

    @Override
    public int size() {
        Txn t = txn();
        return t == null ? items.size() : cm(t).size(this, t);
    }

    @Override
    public byte get(int index) {
        Txn t = txn();
        return t == null ? items.get(index) : cm(t).get(this, index, t);
    }

    @Override
    public byte[] toArray() {
        Txn t = txn();
        return t == null ? items.toArray() : cm(t).toArray(this, t);
    }

    @Override
    public void inject(byte value) {
        run(t -> cm(t).inject(this, value, t), () -> items.add(value), "inject", value);
    }

    @Override
    public void inject(byte[] values, int offset, int length) {
        byte[] copy = Arrays.copyOfRange(values, offset, offset + length);
        run(t -> cm(t).inject(this, copy, 0, length, t), () -> items.addAll(copy), "inject", (Object) copy);
    }

    @Override
    public void replaceAt(int index, byte[] values, int offset, int length) {
        byte[] copy = Arrays.copyOfRange(values, offset, offset + length);
        run(t -> cm(t).replaceAt(this, index, copy, 0, length, t), () -> _replaceAt(index, copy, 0, length), "replaceAt", index, copy);
    }

    @Override
    public void clear() {
        run(t -> cm(t).clear(this, t), items::clear, "clear");
    }

    @Override
    public int _size() {
        return items.size();
    }

    @Override
    public byte _get(int index) {
        return items.get(index);
    }

    @Override
    public byte[] _toArray() {
        return items.toArray();
    }

    @Override
    public ByteIterator _iterator() {
        org.eclipse.collections.api.iterator.ByteIterator it = items.byteIterator();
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
        byte[] values = from._toArray();
        items.clear();
        items.addAll(values);
    }

    @Override
    public void _inject(byte value) {
        items.add(value);
    }

    @Override
    public void _inject(byte[] values, int offset, int length) {
        items.addAll(Arrays.copyOfRange(values, offset, offset + length));
    }

    @Override
    public void _replaceAt(int index, byte value) {
        items.set(index, value);
    }

    @Override
    public void _replaceAt(int index, byte[] values, int offset, int length) {
        for (int i = 0; i < length; i++) {
            items.set(index + i, values[offset + i]);
        }
    }

    @Override
    public void _trim() {
        items.trimToSize();
    }

    @Override
    public void _clear() {
        items.clear();
    }

    @Override
    public ByteListImpl _clone(boolean withContent) {
        ByteListImpl clone = new ByteListImpl();
        if (withContent) {
            clone.items.addAll(items);
        }
        return clone;
    }

    @Override
    public String toString() {
        return Arrays.toString(toArray());
    }
}
