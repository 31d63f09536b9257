/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection._impl;

import com.calnolio.base.collection.iterate.LongIterator;
import com.calnolio.base.collection.list.WLongList;
import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;
import com.calnolio.base.scotty.underthehood.ValueWriter;
import com.calnolio.base.scotty.underthehood.objectbase.ChangeManager;
import com.calnolio.base.scotty.underthehood.objectbase.LongListChangeManager;
import com.calnolio.base.scotty.underthehood.objectbase.Objectbase;
import com.calnolio.base.scotty.underthehood.objectbase.ObjectbasedLongList;
import com.calnolio.base.scotty.underthehood.objectbase.Txn;

import java.io.IOException;
import java.util.Arrays;

import org.eclipse.collections.impl.list.mutable.primitive.LongArrayList;

/** The mutable long list, backed by a {@link LongArrayList}. */
public final class LongListImpl extends MutableBase<LongListChangeManager> implements ObjectbasedLongList<WLongList> {
    private final LongArrayList items = new LongArrayList();

    public LongListImpl() {
    }

    LongListImpl(BeamableObjectReader reader) throws IOException {
        items.addAll(reader.position("value").readLongArray());
        reader.validate(this, WLongList.BEAM_INFO);
    }

    static void $write(LongListImpl list, ValueWriter writer) throws IOException {
        writer.writeLongArray(list.toArray());
    }

    @Override
    public BeamId beamId() {
        return WLongList.BEAM_INFO.beamId();
    }

    @Override
    ChangeManager<?> changeManager(Objectbase objectbase) {
        return objectbase.longListChangeManager();
    }

    private static LongListChangeManager cm(Txn txn) {
        return txn.objectbase().longListChangeManager();
    }

    @Override
    public int size() {
        Txn t = txn();
        return t == null ? items.size() : cm(t).size(this, t);
    }

    @Override
    public long get(int index) {
        Txn t = txn();
        return t == null ? items.get(index) : cm(t).get(this, index, t);
    }

    @Override
    public long[] toArray() {
        Txn t = txn();
        return t == null ? items.toArray() : cm(t).toArray(this, t);
    }

    @Override
    public void inject(long value) {
        run(t -> cm(t).inject(this, value, t), () -> items.add(value), "inject", value);
    }

    @Override
    public void inject(long[] values, int offset, int length) {
        long[] copy = Arrays.copyOfRange(values, offset, offset + length);
        run(t -> cm(t).inject(this, copy, 0, length, t), () -> items.addAll(copy), "inject", (Object) copy);
    }

    @Override
    public void replaceAt(int index, long[] values, int offset, int length) {
        long[] copy = Arrays.copyOfRange(values, offset, offset + length);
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
    public long _get(int index) {
        return items.get(index);
    }

    @Override
    public long[] _toArray() {
        return items.toArray();
    }

    @Override
    public LongIterator _iterator() {
        org.eclipse.collections.api.iterator.LongIterator it = items.longIterator();
        return new LongIterator() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public long next() {
                return it.next();
            }
        };
    }

    @Override
    public void _reset(ObjectbasedLongList<WLongList> from) {
        long[] values = from._toArray();
        items.clear();
        items.addAll(values);
    }

    @Override
    public void _inject(long value) {
        items.add(value);
    }

    @Override
    public void _inject(long[] values, int offset, int length) {
        items.addAll(Arrays.copyOfRange(values, offset, offset + length));
    }

    @Override
    public void _replaceAt(int index, long value) {
        items.set(index, value);
    }

    @Override
    public void _replaceAt(int index, long[] values, int offset, int length) {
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
    public LongListImpl _clone(boolean withContent) {
        LongListImpl clone = new LongListImpl();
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
