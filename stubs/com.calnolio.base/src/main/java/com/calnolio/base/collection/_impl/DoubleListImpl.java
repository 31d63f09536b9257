/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection._impl;

import com.calnolio.base.collection.iterate.DoubleIterator;
import com.calnolio.base.collection.list.WDoubleList;
import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;
import com.calnolio.base.scotty.underthehood.ValueWriter;
import com.calnolio.base.scotty.underthehood.objectbase.ChangeManager;
import com.calnolio.base.scotty.underthehood.objectbase.DoubleListChangeManager;
import com.calnolio.base.scotty.underthehood.objectbase.Objectbase;
import com.calnolio.base.scotty.underthehood.objectbase.ObjectbasedDoubleList;
import com.calnolio.base.scotty.underthehood.objectbase.Txn;

import java.io.IOException;
import java.util.Arrays;

import org.eclipse.collections.impl.list.mutable.primitive.DoubleArrayList;

/** The mutable double list, backed by a {@link DoubleArrayList}. */
public final class DoubleListImpl extends MutableBase<DoubleListChangeManager> implements ObjectbasedDoubleList<WDoubleList> {
    private final DoubleArrayList items = new DoubleArrayList();

    public DoubleListImpl() {
    }

    DoubleListImpl(BeamableObjectReader reader) throws IOException {
        items.addAll(reader.position("value").readDoubleArray());
        reader.validate(this, WDoubleList.BEAM_INFO);
    }

    static void $write(DoubleListImpl list, ValueWriter writer) throws IOException {
        writer.writeDoubleArray(list.toArray());
    }

    @Override
    public BeamId beamId() {
        return WDoubleList.BEAM_INFO.beamId();
    }

    @Override
    ChangeManager<?> changeManager(Objectbase objectbase) {
        return objectbase.doubleListChangeManager();
    }

    private static DoubleListChangeManager cm(Txn txn) {
        return txn.objectbase().doubleListChangeManager();
    }

    @Override
    public int size() {
        Txn t = txn();
        return t == null ? items.size() : cm(t).size(this, t);
    }

    @Override
    public double get(int index) {
        Txn t = txn();
        return t == null ? items.get(index) : cm(t).get(this, index, t);
    }

    @Override
    public double[] toArray() {
        Txn t = txn();
        return t == null ? items.toArray() : cm(t).toArray(this, t);
    }

    @Override
    public void inject(double value) {
        run(t -> cm(t).inject(this, value, t), () -> items.add(value), "inject", value);
    }

    @Override
    public void inject(double[] values, int offset, int length) {
        double[] copy = Arrays.copyOfRange(values, offset, offset + length);
        run(t -> cm(t).inject(this, copy, 0, length, t), () -> items.addAll(copy), "inject", (Object) copy);
    }

    @Override
    public void replaceAt(int index, double[] values, int offset, int length) {
        double[] copy = Arrays.copyOfRange(values, offset, offset + length);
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
    public double _get(int index) {
        return items.get(index);
    }

    @Override
    public double[] _toArray() {
        return items.toArray();
    }

    @Override
    public DoubleIterator _iterator() {
        org.eclipse.collections.api.iterator.DoubleIterator it = items.doubleIterator();
        return new DoubleIterator() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public double next() {
                return it.next();
            }
        };
    }

    @Override
    public void _reset(ObjectbasedDoubleList<WDoubleList> from) {
        double[] values = from._toArray();
        items.clear();
        items.addAll(values);
    }

    @Override
    public void _inject(double value) {
        items.add(value);
    }

    @Override
    public void _inject(double[] values, int offset, int length) {
        items.addAll(Arrays.copyOfRange(values, offset, offset + length));
    }

    @Override
    public void _replaceAt(int index, double value) {
        items.set(index, value);
    }

    @Override
    public void _replaceAt(int index, double[] values, int offset, int length) {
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
    public DoubleListImpl _clone(boolean withContent) {
        DoubleListImpl clone = new DoubleListImpl();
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
