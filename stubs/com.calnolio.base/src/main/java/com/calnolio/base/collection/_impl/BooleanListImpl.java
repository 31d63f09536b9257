/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection._impl;

import com.calnolio.base.collection.iterate.BooleanIterator;
import com.calnolio.base.collection.list.WBooleanList;
import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;
import com.calnolio.base.scotty.underthehood.ValueWriter;
import com.calnolio.base.scotty.underthehood.objectbase.BooleanListChangeManager;
import com.calnolio.base.scotty.underthehood.objectbase.Objectbase;
import com.calnolio.base.scotty.underthehood.objectbase.ObjectbasedBooleanList;
import com.calnolio.base.scotty.underthehood.objectbase.Txn;

import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;

import org.eclipse.collections.impl.list.mutable.primitive.BooleanArrayList;

/** The mutable boolean list. */
public final class BooleanListImpl extends PrimitiveListBase<boolean[], BooleanListChangeManager> implements ObjectbasedBooleanList<WBooleanList> {
    public BooleanListImpl() {
        this(new boolean[0]);
    }

    private BooleanListImpl(boolean[] values) {
        super(values);
    }

    BooleanListImpl(BeamableObjectReader reader) throws IOException {
        super(reader.position("value").readBooleanArray());
        reader.validate(this, WBooleanList.BEAM_INFO);
    }

    static void $write(BooleanListImpl list, ValueWriter writer) throws IOException {
        writer.writeBooleanArray(list.visible());
    }

    @Override
    public BeamId beamId() {
        return WBooleanList.BEAM_INFO.beamId();
    }

    @Override
    BooleanListChangeManager changeManager(Objectbase objectbase) {
        return objectbase.booleanListChangeManager();
    }

    @Override
    boolean[] toArray(Txn txn) {
        return cm(txn).toArray(this, txn);
    }

    @Override
    public void inject(boolean[] values, int offset, int length) {
        boolean[] copy = Arrays.copyOfRange(values, offset, offset + length);
        run(t -> cm(t).inject(this, copy, 0, length, t), () -> _inject(copy, 0, length), "inject", (Object) copy);
    }

    @Override
    public void replaceAt(int index, boolean[] values, int offset, int length) {
        boolean[] copy = Arrays.copyOfRange(values, offset, offset + length);
        run(t -> cm(t).replaceAt(this, index, copy, 0, length, t), () -> _replaceAt(index, copy, 0, length), "replaceAt", index, copy);
    }

    @Override
    public void clear() {
        run(t -> cm(t).clear(this, t), this::_clear, "clear");
    }

    @Override
    public boolean _get(int index) {
        return values[Objects.checkIndex(index, size)];
    }

    @Override
    public BooleanIterator _iterator() {
        org.eclipse.collections.api.iterator.BooleanIterator it = BooleanArrayList.newListWith(_toArray()).booleanIterator();
        return new BooleanIterator() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public boolean next() {
                return it.next();
            }
        };
    }

    @Override
    public void _reset(ObjectbasedBooleanList<WBooleanList> from) {
        reset(from._toArray());
    }

    @Override
    public void _inject(boolean value) {
        grow(1);
        values[size++] = value;
    }

    @Override
    public void _replaceAt(int index, boolean value) {
        values[Objects.checkIndex(index, size)] = value;
    }

    @Override
    public BooleanListImpl _clone(boolean withContent) {
        return new BooleanListImpl(withContent ? _toArray() : new boolean[0]);
    }
}
