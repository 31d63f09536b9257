/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection._impl;

import com.calnolio.base.collection.iterate.ObjectIterable;
import com.calnolio.base.collection.iterate.ObjectIterator;
import com.calnolio.base.collection.listset.WListSet;
import com.calnolio.base.collection.set.WSet;
import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;
import com.calnolio.base.scotty.underthehood.GenericReader;
import com.calnolio.base.scotty.underthehood.GenericWriter;
import com.calnolio.base.scotty.underthehood.ValueWriter;
import com.calnolio.base.scotty.underthehood.objectbase.Objectbase;
import com.calnolio.base.scotty.underthehood.objectbase.ObjectbasedSet;
import com.calnolio.base.scotty.underthehood.objectbase.SetChangeManager;
import com.calnolio.base.scotty.underthehood.objectbase.Txn;
import com.calnolio.base.sugar.DuplicateElementException;

import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.Set;

import org.eclipse.collections.impl.set.mutable.UnifiedSet;

/** The mutable set, backed by a {@link UnifiedSet}; {@link ListSetImpl} keeps insertion order. */
public class SetImpl<E> extends MutableBase<SetChangeManager> implements ObjectbasedSet<WSet<E>, E> {
    final Set<E> items;

    public SetImpl() {
        this(UnifiedSet.newSet());
    }

    SetImpl(Set<E> items) {
        this.items = items;
    }

    /** Reads the content written by {@link #$write} into this new set. */
    @SuppressWarnings("unchecked")
    final SetImpl<E> readValue(BeamableObjectReader reader, GenericReader<?>[] readers) throws IOException {
        Support.readSequence(reader.position("value"), readers, size -> this, (set, e) -> set._inject((E) e));
        reader.validate(this, this instanceof WListSet ? WListSet.BEAM_INFO : WSet.BEAM_INFO);
        return this;
    }

    static SetImpl<?> read(BeamableObjectReader reader, GenericReader<?>[] readers) throws IOException {
        return new SetImpl<>().readValue(reader, readers);
    }

    static void $write(SetImpl<?> set, ValueWriter writer, GenericWriter<?>[] writers) throws IOException {
        Support.writeSequence(writer, writers, set);
    }

    @Override
    public BeamId beamId() {
        return WSet.BEAM_INFO.beamId();
    }

    @Override
    SetChangeManager changeManager(Objectbase objectbase) {
        return objectbase.setChangeManager();
    }

    @Override
    public int size() {
        Txn t = txn();
        return t == null ? items.size() : cm(t).size(this, t);
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean contains(Object element) {
        Txn t = txn();
        return t == null ? items.contains(element) : cm(t).contains(this, (E) element, t);
    }

    @Override
    public ObjectIterator<E> iterator() {
        Txn t = txn();
        return t == null ? _iterator() : cm(t).iterator(this, t);
    }

    @Override
    public void inject(E element) {
        Support.checked(element);
        run(t -> {
            if (!cm(t).presentReturningWasAbsent(this, element, t)) {
                throw duplicate(element);
            }
        }, () -> _inject(element), "inject", element);
    }

    @Override
    public void injectAll(ObjectIterable<? extends E> elements) {
        IListImpl<E> copy = IListImpl.copyOf(elements);
        if (copy.isPresent()) {
            run(t -> cm(t).injectAll(this, copy, t), () -> copy.forEach(this::_inject), "injectAll", copy);
        }
    }

    @Override
    public WSet<E> present(E element) {
        presentReturningWasAbsent(element);
        return this;
    }

    @Override
    public boolean presentReturningWasAbsent(E element) {
        Support.checked(element);
        return write(t -> cm(t).presentReturningWasAbsent(this, element, t), () -> items.add(element), "present", element);
    }

    @Override
    public boolean presentAll(ObjectIterable<? extends E> elements) {
        IListImpl<E> copy = IListImpl.copyOf(elements);
        return copy.isPresent() && write(t -> cm(t).presentAll(this, copy, t), () -> {
            boolean added = false;
            for (E e : copy) {
                added |= items.add(e);
            }
            return added;
        }, "presentAll", copy);
    }

    @Override
    public void extract(E element) {
        run(t -> {
            if (!cm(t).absentReturningWasPresent(this, element, t)) {
                throw absent(element);
            }
        }, () -> _extract(element), "extract", element);
    }

    @Override
    public void clear() {
        run(t -> cm(t).clear(this, t), items::clear, "clear");
    }

    @Override
    public SetImpl<E> _clone(boolean withContent) {
        SetImpl<E> clone = new SetImpl<>();
        if (withContent) {
            clone.items.addAll(items);
        }
        return clone;
    }

    @Override
    public boolean _contains(E element) {
        return items.contains(element);
    }

    @Override
    public ObjectIterator<E> _iterator() {
        return Support.iterator(items.iterator());
    }

    @Override
    public int _size() {
        return items.size();
    }

    @Override
    public void _clear() {
        items.clear();
    }

    @Override
    public void _inject(E element) {
        if (!items.add(Support.checked(element))) {
            throw duplicate(element);
        }
    }

    @Override
    public void _extract(E element) {
        if (!items.remove(element)) {
            throw absent(element);
        }
    }

    private static DuplicateElementException duplicate(Object element) {
        return new DuplicateElementException("already in set: '" + element + "'");
    }

    private static NoSuchElementException absent(Object element) {
        return new NoSuchElementException("not in set: '" + element + "'");
    }

    @Override
    public String toString() {
        return Support.toString(this);
    }
}
