/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection._impl;

import com.calnolio.base.collection.iterate.LongIterator;
import com.calnolio.base.collection.list.WLongList;
import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;
import com.calnolio.base.scotty.underthehood.ValueWriter;
import com.calnolio.base.scotty.underthehood.objectbase.LongListChangeManager;
import com.calnolio.base.scotty.underthehood.objectbase.Objectbase;
import com.calnolio.base.scotty.underthehood.objectbase.ObjectbasedLongList;
import com.calnolio.base.scotty.underthehood.objectbase.Txn;

import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;

import org.eclipse.collections.impl.list.mutable.primitive.LongArrayList;

/** The mutable long list. */
public final class LongListImpl extends PrimitiveListBase<long[], LongListChangeManager> implements ObjectbasedLongList<WLongList> {
    public LongListImpl() {
        this(new long[0]);
    }

    private LongListImpl(long[] values) {
        super(values);
    }

    LongListImpl(BeamableObjectReader reader) throws IOException {
        super(reader.position("value").readLongArray());
        reader.validate(this, WLongList.BEAM_INFO);
    }

    static void $write(LongListImpl list, ValueWriter writer) throws IOException {
        writer.writeLongArray(list.visible());
    }

    @Override
    public BeamId beamId() {
        return WLongList.BEAM_INFO.beamId();
    }

    @Override
    LongListChangeManager changeManager(Objectbase objectbase) {
        return objectbase.longListChangeManager();
    }

    @Override
    long[] toArray(Txn txn) {
        return cm(txn).toArray(this, txn);
    }

    @Override
    public void inject(long[] values, int offset, int length) {
        long[] copy = Arrays.copyOfRange(values, offset, offset + length);
        run(t -> cm(t).inject(this, copy, 0, length, t), () -> _inject(copy, 0, length), "inject", (Object) copy);
    }

    @Override
    public void replaceAt(int index, long[] values, int offset, int length) {
        long[] copy = Arrays.copyOfRange(values, offset, offset + length);
        run(t -> cm(t).replaceAt(this, index, copy, 0, length, t), () -> _replaceAt(index, copy, 0, length), "replaceAt", index, copy);
    }

    @Override
    public void clear() {
        run(t -> cm(t).clear(this, t), this::_clear, "clear");
    }

    @Override
    public long _get(int index) {
        return values[Objects.checkIndex(index, size)];
    }

    @Override
    public LongIterator _iterator() {
        org.eclipse.collections.api.iterator.LongIterator it = LongArrayList.newListWith(_toArray()).longIterator();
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
        reset(from._toArray());
    }

    @Override
    public void _inject(long value) {
        grow(1);
        values[size++] = value;
    }

    @Override
    public void _replaceAt(int index, long value) {
        values[Objects.checkIndex(index, size)] = value;
    }

    @Override
    public void _sort() {
        Arrays.sort(values, 0, size);
    }

    @Override
    public LongListImpl _clone(boolean withContent) {
        return new LongListImpl(withContent ? _toArray() : new long[0]);
    }
}
