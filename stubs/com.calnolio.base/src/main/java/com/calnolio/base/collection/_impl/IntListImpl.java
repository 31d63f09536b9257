/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection._impl;

import com.calnolio.base.collection.iterate.IntIterator;
import com.calnolio.base.collection.list.WIntList;
import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;
import com.calnolio.base.scotty.underthehood.ValueWriter;
import com.calnolio.base.scotty.underthehood.objectbase.IntListChangeManager;
import com.calnolio.base.scotty.underthehood.objectbase.Objectbase;
import com.calnolio.base.scotty.underthehood.objectbase.ObjectbasedIntList;
import com.calnolio.base.scotty.underthehood.objectbase.Txn;

import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;

import org.eclipse.collections.impl.list.mutable.primitive.IntArrayList;

/** The mutable int list. */
public final class IntListImpl extends PrimitiveListBase<int[], IntListChangeManager> implements ObjectbasedIntList<WIntList> {
    public IntListImpl() {
        this(new int[0]);
    }

    private IntListImpl(int[] values) {
        super(values);
    }

    IntListImpl(BeamableObjectReader reader) throws IOException {
        super(reader.position("value").readIntArray());
        reader.validate(this, WIntList.BEAM_INFO);
    }

    static void $write(IntListImpl list, ValueWriter writer) throws IOException {
        writer.writeIntArray(list.visible());
    }

    @Override
    public BeamId beamId() {
        return WIntList.BEAM_INFO.beamId();
    }

    @Override
    IntListChangeManager changeManager(Objectbase objectbase) {
        return objectbase.intListChangeManager();
    }

    @Override
    int[] toArray(Txn txn) {
        return cm(txn).toArray(this, txn);
    }

    @Override
    public int size() {
        Txn t = txn();
        return t == null ? size : cm(t).size(this, t);
    }

    @Override
    public int get(int index) {
        Txn t = txn();
        return t == null ? _get(index) : cm(t).get(this, index, t);
    }

    @Override
    public int[] toArray() {
        return visible();
    }

    @Override
    public void inject(int value) {
        run(t -> cm(t).inject(this, value, t), () -> _inject(value), "inject", value);
    }

    @Override
    public void inject(int[] values, int offset, int length) {
        int[] copy = Arrays.copyOfRange(values, offset, offset + length);
        run(t -> cm(t).inject(this, copy, 0, length, t), () -> _inject(copy, 0, length), "inject", (Object) copy);
    }

    @Override
    public void replaceAt(int index, int[] values, int offset, int length) {
        int[] copy = Arrays.copyOfRange(values, offset, offset + length);
        run(t -> cm(t).replaceAt(this, index, copy, 0, length, t), () -> _replaceAt(index, copy, 0, length), "replaceAt", index, copy);
    }

    @Override
    public void clear() {
        run(t -> cm(t).clear(this, t), this::_clear, "clear");
    }

    @Override
    public int _get(int index) {
        return values[Objects.checkIndex(index, size)];
    }

    @Override
    public IntIterator _iterator() {
        org.eclipse.collections.api.iterator.IntIterator it = IntArrayList.newListWith(_toArray()).intIterator();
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
        reset(from._toArray());
    }

    @Override
    public void _inject(int value) {
        grow(1);
        values[size++] = value;
    }

    @Override
    public void _replaceAt(int index, int value) {
        values[Objects.checkIndex(index, size)] = value;
    }

    @Override
    public void _sort() {
        Arrays.sort(values, 0, size);
    }

    @Override
    public IntListImpl _clone(boolean withContent) {
        return new IntListImpl(withContent ? _toArray() : new int[0]);
    }
}
