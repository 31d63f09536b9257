/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection._impl;

import com.calnolio.base.collection.iterate.DoubleIterator;
import com.calnolio.base.collection.list.WDoubleList;
import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;
import com.calnolio.base.scotty.underthehood.ValueWriter;
import com.calnolio.base.scotty.underthehood.objectbase.DoubleListChangeManager;
import com.calnolio.base.scotty.underthehood.objectbase.Objectbase;
import com.calnolio.base.scotty.underthehood.objectbase.ObjectbasedDoubleList;
import com.calnolio.base.scotty.underthehood.objectbase.Txn;

import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;

import org.eclipse.collections.impl.list.mutable.primitive.DoubleArrayList;

/** The mutable double list. */
public final class DoubleListImpl extends PrimitiveListBase<double[], DoubleListChangeManager> implements ObjectbasedDoubleList<WDoubleList> {
    public DoubleListImpl() {
        this(new double[0]);
    }

    private DoubleListImpl(double[] values) {
        super(values);
    }

    DoubleListImpl(BeamableObjectReader reader) throws IOException {
        super(reader.position("value").readDoubleArray());
        reader.validate(this, WDoubleList.BEAM_INFO);
    }

    static void $write(DoubleListImpl list, ValueWriter writer) throws IOException {
        writer.writeDoubleArray(list.visible());
    }

    @Override
    public BeamId beamId() {
        return WDoubleList.BEAM_INFO.beamId();
    }

    @Override
    DoubleListChangeManager changeManager(Objectbase objectbase) {
        return objectbase.doubleListChangeManager();
    }

    @Override
    double[] toArray(Txn txn) {
        return cm(txn).toArray(this, txn);
    }

    @Override
    public void inject(double[] values, int offset, int length) {
        double[] copy = Arrays.copyOfRange(values, offset, offset + length);
        run(t -> cm(t).inject(this, copy, 0, length, t), () -> _inject(copy, 0, length), "inject", (Object) copy);
    }

    @Override
    public void replaceAt(int index, double[] values, int offset, int length) {
        double[] copy = Arrays.copyOfRange(values, offset, offset + length);
        run(t -> cm(t).replaceAt(this, index, copy, 0, length, t), () -> _replaceAt(index, copy, 0, length), "replaceAt", index, copy);
    }

    @Override
    public void clear() {
        run(t -> cm(t).clear(this, t), this::_clear, "clear");
    }

    @Override
    public double _get(int index) {
        return values[Objects.checkIndex(index, size)];
    }

    @Override
    public DoubleIterator _iterator() {
        org.eclipse.collections.api.iterator.DoubleIterator it = DoubleArrayList.newListWith(_toArray()).doubleIterator();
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
        reset(from._toArray());
    }

    @Override
    public void _inject(double value) {
        grow(1);
        values[size++] = value;
    }

    @Override
    public void _replaceAt(int index, double value) {
        values[Objects.checkIndex(index, size)] = value;
    }

    @Override
    public void _sort() {
        Arrays.sort(values, 0, size);
    }

    @Override
    public DoubleListImpl _clone(boolean withContent) {
        return new DoubleListImpl(withContent ? _toArray() : new double[0]);
    }
}
