/* Stand-in for the maker's com.calnolio.base module (see README): only what the objectbase calls. */
package com.calnolio.base.scotty.underthehood.objectbase;

import com.calnolio.base.collection.iterate.ObjectIterable;
import com.calnolio.base.collection.iterate.ObjectIterator;
import com.calnolio.base.collection.list.IIntList;
import com.calnolio.base.collection.list.RList;

import java.util.Comparator;
import java.util.function.Predicate;

/** Routes the operations of an objectbased list to the per-revision changes of a transaction. */
public interface ListChangeManager extends ChangeManager<ObjectbasedList<?, ?>> {
    <THIS extends RList<E>, E> E get(ObjectbasedList<THIS, E> thiz, int i, Txn txn);

    <THIS extends RList<E>, E> void injectAllAt(ObjectbasedList<THIS, E> thiz, int i, ObjectIterable<? extends E> es, Txn txn);

    int size(ObjectbasedList<?, ?> thiz, Txn txn);

    <THIS extends RList<E>, E> void reset(ObjectbasedList<THIS, E> thiz, ObjectIterable<E> es, Txn txn);

    <THIS extends RList<E>, E> E extractReturningElement(ObjectbasedList<THIS, E> thiz, int i, Txn txn);

    @Deprecated
    <THIS extends RList<E>, E> void extractAll(ObjectbasedList<THIS, E> thiz, ObjectIterable<? extends E> items, Txn txn);

    @Deprecated
    <THIS extends RList<E>, E> void absentAll(ObjectbasedList<THIS, E> thiz, ObjectIterable<? extends E> items, Txn txn);

    <THIS extends RList<E>, E> void extractAllAt(ObjectbasedList<THIS, E> thiz, Txn txn, IIntList indexes);

    <THIS extends RList<E>, E> void replaceAt(ObjectbasedList<THIS, E> thiz, int i, E e, Txn txn);

    <THIS extends RList<E>, E> boolean extractIf(ObjectbasedList<THIS, E> thiz, Predicate<? super E> condition, Txn txn);

    <THIS extends RList<E>, E> void trim(ObjectbasedList<THIS, E> thiz, Txn txn);

    <THIS extends RList<E>, E> void clear(ObjectbasedList<THIS, E> thiz, Txn txn);

    <THIS extends RList<E>, E> ObjectIterator<E> iterator(ObjectbasedList<THIS, E> thiz, Txn txn);

    <THIS extends RList<E>, E> int indexOf(ObjectbasedList<THIS, E> thiz, E e, Txn txn);

    <THIS extends RList<E>, E> void injectAt(ObjectbasedList<THIS, E> thiz, int i, E e, Txn txn);

    <THIS extends RList<E>, E> void sort(ObjectbasedList<THIS, E> thiz, Comparator<? super E> c, Txn txn);

    <THIS extends RList<E>, E> void reverse(ObjectbasedList<THIS, E> thiz, Txn txn);

    <THIS extends RList<E>, E> void order(ObjectbasedList<THIS, E> thiz, IIntList order, Txn txn);

    <THIS extends RList<E>, E> void move(ObjectbasedList<THIS, E> thiz, int from, int toExclusive, int target, Txn txn);

    <THIS extends RList<E>, E> E[] toArray(ObjectbasedList<THIS, E> thiz, Class<E> component, Txn txn);
}
