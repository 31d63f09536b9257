/* Stand-in for the maker's com.calnolio.base module (see README): only what the objectbase calls. */
package com.calnolio.base.scotty.underthehood.objectbase;

import com.calnolio.base.collection.iterate.ObjectIterable;
import com.calnolio.base.collection.iterate.ObjectIterator;
import com.calnolio.base.collection.list.IIntList;
import com.calnolio.base.collection.list.RList;
import com.calnolio.base.collection.list.WList;

import java.util.Comparator;
import java.util.function.Predicate;

/** A list the objectbase stores; the underscore operations act on the committed content. */
public interface ObjectbasedList<THIS extends RList<E>, E> extends ObjectbasedCollection<ListChangeManager>, WList<E> {
    int _size();

    E _get(int index);

    ObjectIterator<E> _iterator();

    int _indexOf(E element);

    E[] _toArray(Class<E> component);

    void _injectAt(int index, E element);

    void _injectAllAt(int index, ObjectIterable<?> elements);

    void _replaceAt(int index, E element);

    void _extractAt(int index);

    E _extractAtReturningElement(int index);

    /** Removes the elements at the given (ascending) indexes. */
    void _extractAllAt(IIntList indexes);

    void _extractIf(Predicate<? super E> predicate);

    void _clear();

    void _reverse();

    /** Reorders: the element at new index i is the one that was at order.get(i). */
    void _order(IIntList order);

    void _sort(Comparator<? super E> comparator);

    /** Moves the amount elements starting at from so that they start at to afterwards. */
    void _move(int from, int to, int amount);
}
