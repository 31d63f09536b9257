/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection._impl;

import com.calnolio.base.collection.iterate.IntIterator;
import com.calnolio.base.collection.list.IIntList;
import com.calnolio.base.collection.list.WIntList;
import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;
import com.calnolio.base.scotty.underthehood.ValueWriter;
import com.calnolio.base.scotty.underthehood.objectbase.ChangeManager;
import com.calnolio.base.scotty.underthehood.objectbase.IntListChangeManager;
import com.calnolio.base.scotty.underthehood.objectbase.Objectbase;
import com.calnolio.base.scotty.underthehood.objectbase.ObjectbasedIntList;
import com.calnolio.base.scotty.underthehood.objectbase.Txn;

import java.io.IOException;
import java.util.Arrays;
import java.util.function.IntUnaryOperator;

import org.eclipse.collections.impl.list.mutable.primitive.IntArrayList;

/** The mutable int list, backed by an {@link IntArrayList}. */
public final class IntListImpl extends MutableBase<IntListChangeManager> implements ObjectbasedIntList<WIntList> {
    private final IntArrayList items = new IntArrayList();

    public IntListImpl() {
    }

    IntListImpl(BeamableObjectReader reader) throws IOException {
        items.addAll(reader.position("value").readIntArray());
        reader.validate(this, WIntList.BEAM_INFO);
    }

    static void $write(IntListImpl list, ValueWriter writer) throws IOException {
        writer.writeIntArray(list.toArray());
    }

    @Override
    public BeamId beamId() {
        return WIntList.BEAM_INFO.beamId();
    }

    @Override
    ChangeManager<?> changeManager(Objectbase objectbase) {
        return objectbase.intListChangeManager();
    }

    private static IntListChangeManager cm(Txn txn) {
        return txn.objectbase().intListChangeManager();
    }

    @Override
    public int size() {
        Txn t = txn();
        return t == null ? items.size() : cm(t).size(this, t);
    }

    @Override
    public int get(int index) {
        Txn t = txn();
        return t == null ? items.get(index) : cm(t).get(this, index, t);
    }

    @Override
    public int[] toArray() {
        Txn t = txn();
        return t == null ? items.toArray() : cm(t).toArray(this, t);
    }

    @Override
    public int first() {
        return get(0);
    }

    @Override
    public int last() {
        return get(size() - 1);
    }

    @Override
    public IIntList map(IntUnaryOperator mapper) {
        return IIntListImpl.of(Arrays.stream(toArray()).map(mapper).toArray());
    }

    @Override
    public void inject(int value) {
        run(t -> cm(t).inject(this, value, t), () -> items.add(value), "inject", value);
    }

    @Override
    public void inject(int[] values, int offset, int length) {
        int[] copy = Arrays.copyOfRange(values, offset, offset + length);
        run(t -> cm(t).inject(this, copy, 0, length, t), () -> items.addAll(copy), "inject", (Object) copy);
    }

    @Override
    public void replaceAt(int index, int[] values, int offset, int length) {
        int[] copy = Arrays.copyOfRange(values, offset, offset + length);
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
    public int _get(int index) {
        return items.get(index);
    }

    @Override
    public int[] _toArray() {
        return items.toArray();
    }

    @Override
    public IntIterator _iterator() {
        org.eclipse.collections.api.iterator.IntIterator it = items.intIterator();
        return new IntIterator() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public int next() {
                return it.next();
            }
        };
    }

    @Override
    public void _reset(ObjectbasedIntList<WIntList> from) {
        int[] values = from._toArray();
        items.clear();
        items.addAll(values);
    }

    @Override
    public void _inject(int value) {
        items.add(value);
    }

    @Override
    public void _inject(int[] values, int offset, int length) {
        items.addAll(Arrays.copyOfRange(values, offset, offset + length));
    }

    @Override
    public void _replaceAt(int index, int value) {
        items.set(index, value);
    }

    @Override
    public void _replaceAt(int index, int[] values, int offset, int length) {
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
    public void _sort() {
        items.sortThis();
    }

    @Override
    public IntListImpl _clone(boolean withContent) {
        IntListImpl clone = new IntListImpl();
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
