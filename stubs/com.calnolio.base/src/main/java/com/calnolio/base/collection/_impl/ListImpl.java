/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection._impl;

import com.calnolio.base.collection.iterate.ObjectIterable;
import com.calnolio.base.collection.iterate.ObjectIterator;
import com.calnolio.base.collection.list.IIntList;
import com.calnolio.base.collection.list.WList;
import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;
import com.calnolio.base.scotty.underthehood.GenericReader;
import com.calnolio.base.scotty.underthehood.GenericWriter;
import com.calnolio.base.scotty.underthehood.ValueWriter;
import com.calnolio.base.scotty.underthehood.objectbase.ListChangeManager;
import com.calnolio.base.scotty.underthehood.objectbase.Objectbase;
import com.calnolio.base.scotty.underthehood.objectbase.ObjectbasedList;
import com.calnolio.base.scotty.underthehood.objectbase.Txn;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Comparator;
import java.util.function.Predicate;

import org.eclipse.collections.impl.list.mutable.FastList;

/** The mutable list, backed by a {@link FastList}. */
public final class ListImpl<E> extends MutableBase<ListChangeManager> implements ObjectbasedList<WList<E>, E> {
    private final FastList<E> items = FastList.newList();

    public ListImpl() {
    }

    @SuppressWarnings("unchecked")
    ListImpl(BeamableObjectReader reader, GenericReader<?>[] readers) throws IOException {
        Support.readSequence(reader.position("value"), readers, size -> items, (list, e) -> list.add((E) e));
        reader.validate(this, WList.BEAM_INFO);
    }

    static void $write(ListImpl<?> list, ValueWriter writer, GenericWriter<?>[] writers) throws IOException {
        Support.writeSequence(writer, writers, list);
    }

    @Override
    public BeamId beamId() {
        return WList.BEAM_INFO.beamId();
    }

    @Override
    ListChangeManager changeManager(Objectbase objectbase) {
        return objectbase.listChangeManager();
    }

    @Override
    public int size() {
        Txn t = txn();
        return t == null ? items.size() : cm(t).size(this, t);
    }

    @Override
    public E get(int index) {
        Txn t = txn();
        return t == null ? items.get(index) : cm(t).get(this, index, t);
    }

    @Override
    public ObjectIterator<E> iterator() {
        Txn t = txn();
        return t == null ? _iterator() : cm(t).iterator(this, t);
    }

    @Override
    public void inject(E element) {
        Support.checked(element);
        run(t -> cm(t).injectAt(this, cm(t).size(this, t), element, t), () -> items.add(element), "inject", element);
    }

    @Override
    public void injectAll(ObjectIterable<? extends E> elements) {
        IListImpl<E> copy = IListImpl.copyOf(elements);
        if (copy.isPresent()) {
            run(t -> cm(t).injectAllAt(this, cm(t).size(this, t), copy, t), () -> _injectAllAt(items.size(), copy), "injectAll", copy);
        }
    }

    @Override
    public void replaceAt(int index, E element) {
        Support.checked(element);
        run(t -> cm(t).replaceAt(this, index, element, t), () -> items.set(index, element), "replaceAt", index, element);
    }

    @Override
    public E extractAtReturningElement(int index) {
        return write(t -> cm(t).extractReturningElement(this, index, t), () -> items.remove(index), "extractAt", index);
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
    public E _get(int index) {
        return items.get(index);
    }

    @Override
    public ObjectIterator<E> _iterator() {
        return Support.iterator(items.iterator());
    }

    @Override
    public int _indexOf(E element) {
        return items.indexOf(element);
    }

    @Override
    @SuppressWarnings("unchecked")
    public E[] _toArray(Class<E> component) {
        return items.toArray((E[]) Array.newInstance(component, items.size()));
    }

    @Override
    public void _injectAt(int index, E element) {
        items.add(index, Support.checked(element));
    }

    @Override
    @SuppressWarnings("unchecked")
    public void _injectAllAt(int index, ObjectIterable<?> elements) {
        FastList<E> copy = FastList.newList(elements.size());
        elements.forEach(e -> copy.add((E) Support.checked(e)));
        items.addAll(index, copy);
    }

    @Override
    public void _replaceAt(int index, E element) {
        items.set(index, Support.checked(element));
    }

    @Override
    public void _extractAt(int index) {
        items.remove(index);
    }

    @Override
    public E _extractAtReturningElement(int index) {
        return items.remove(index);
    }

    @Override
    public void _extractAllAt(IIntList indexes) {
        int[] sorted = indexes.toArray();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            items.remove(sorted[i]);
        }
    }

    @Override
    public void _extractIf(Predicate<? super E> predicate) {
        items.removeIf(predicate);
    }

    @Override
    public void _clear() {
        items.clear();
    }

    @Override
    public void _reverse() {
        items.reverseThis();
    }

    @Override
    public void _order(IIntList order) {
        FastList<E> ordered = FastList.newList(order.size());
        for (int i = 0; i < order.size(); i++) {
            ordered.add(items.get(order.get(i)));
        }
        items.clear();
        items.addAll(ordered);
    }

    @Override
    public void _sort(Comparator<? super E> comparator) {
        items.sortThis(comparator);
    }

    @Override
    public void _move(int from, int to, int amount) {
        FastList<E> block = FastList.newList(items.subList(from, from + amount));
        items.subList(from, from + amount).clear();
        items.addAll(to, block);
    }

    @Override
    public String toString() {
        return Support.toString(this);
    }
}
