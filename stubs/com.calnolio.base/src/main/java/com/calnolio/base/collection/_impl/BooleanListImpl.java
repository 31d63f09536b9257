/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection._impl;

import com.calnolio.base.collection.iterate.BooleanIterator;
import com.calnolio.base.collection.list.WBooleanList;
import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;
import com.calnolio.base.scotty.underthehood.ValueWriter;
import com.calnolio.base.scotty.underthehood.objectbase.ChangeManager;
import com.calnolio.base.scotty.underthehood.objectbase.BooleanListChangeManager;
import com.calnolio.base.scotty.underthehood.objectbase.Objectbase;
import com.calnolio.base.scotty.underthehood.objectbase.ObjectbasedBooleanList;
import com.calnolio.base.scotty.underthehood.objectbase.Txn;

import java.io.IOException;
import java.util.Arrays;

import org.eclipse.collections.impl.list.mutable.primitive.BooleanArrayList;

/** The mutable boolean list, backed by a {@link BooleanArrayList}. */
public final class BooleanListImpl extends MutableBase<BooleanListChangeManager> implements ObjectbasedBooleanList<WBooleanList> {
    private final BooleanArrayList items = new BooleanArrayList();

    public BooleanListImpl() {
    }

    BooleanListImpl(BeamableObjectReader reader) throws IOException {
        items.addAll(reader.position("value").readBooleanArray());
        reader.validate(this, WBooleanList.BEAM_INFO);
    }

    static void $write(BooleanListImpl list, ValueWriter writer) throws IOException {
        writer.writeBooleanArray(list.toArray());
    }

    @Override
    public BeamId beamId() {
        return WBooleanList.BEAM_INFO.beamId();
    }

    @Override
    ChangeManager<?> changeManager(Objectbase objectbase) {
        return objectbase.booleanListChangeManager();
    }

    private static BooleanListChangeManager cm(Txn txn) {
        return txn.objectbase().booleanListChangeManager();
    }

    @Override
    public int size() {
        Txn t = txn();
        return t == null ? items.size() : cm(t).size(this, t);
    }

    @Override
    public boolean get(int index) {
        Txn t = txn();
        return t == null ? items.get(index) : cm(t).get(this, index, t);
    }

    @Override
    public boolean[] toArray() {
        Txn t = txn();
        return t == null ? items.toArray() : cm(t).toArray(this, t);
    }

    @Override
    public void inject(boolean value) {
        run(t -> cm(t).inject(this, value, t), () -> items.add(value), "inject", value);
    }

    @Override
    public void inject(boolean[] values, int offset, int length) {
        boolean[] copy = Arrays.copyOfRange(values, offset, offset + length);
        run(t -> cm(t).inject(this, copy, 0, length, t), () -> items.addAll(copy), "inject", (Object) copy);
    }

    @Override
    public void replaceAt(int index, boolean[] values, int offset, int length) {
        boolean[] copy = Arrays.copyOfRange(values, offset, offset + length);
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
    public boolean _get(int index) {
        return items.get(index);
    }

    @Override
    public boolean[] _toArray() {
        return items.toArray();
    }

    @Override
    public BooleanIterator _iterator() {
        org.eclipse.collections.api.iterator.BooleanIterator it = items.booleanIterator();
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
        boolean[] values = from._toArray();
        items.clear();
        items.addAll(values);
    }

    @Override
    public void _inject(boolean value) {
        items.add(value);
    }

    @Override
    public void _inject(boolean[] values, int offset, int length) {
        items.addAll(Arrays.copyOfRange(values, offset, offset + length));
    }

    @Override
    public void _replaceAt(int index, boolean value) {
        items.set(index, value);
    }

    @Override
    public void _replaceAt(int index, boolean[] values, int offset, int length) {
        for (int i = 0; i < length; i++) {
            items.set(index + i, values[offset + i]);
        }
    }

    @Override
    public void _trim() {
        // a boolean list has nothing to trim
    }

    @Override
    public void _clear() {
        items.clear();
    }

    @Override
    public BooleanListImpl _clone(boolean withContent) {
        BooleanListImpl clone = new BooleanListImpl();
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
