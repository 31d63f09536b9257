/* Stand-in for the maker's com.calnolio.base module (see README): only what the objectbase calls. */
package com.calnolio.base.scotty.underthehood.objectbase;

import com.calnolio.base.collection.iterate.ObjectIterable;
import com.calnolio.base.collection.iterate.ObjectIterator;

/** Routes the operations of an objectbased set to the per-revision changes of a transaction. */
public interface SetChangeManager extends ChangeManager<ObjectbasedSet<?, ?>> {
    <E> boolean presentAll(ObjectbasedSet<?, E> set, ObjectIterable<? extends E> elements, Txn txn);

    <E> boolean presentReturningWasAbsent(ObjectbasedSet<?, E> set, E element, Txn txn);

    <E> void absentAll(ObjectbasedSet<?, E> set, ObjectIterable<? extends E> elements, Txn txn);

    <E> boolean absentReturningWasPresent(ObjectbasedSet<?, E> set, E element, Txn txn);

    <E> boolean contains(ObjectbasedSet<?, E> set, E element, Txn txn);

    <E> int size(ObjectbasedSet<?, E> set, Txn txn);

    <E> void clear(ObjectbasedSet<?, E> set, Txn txn);

    <E> void replace(ObjectbasedSet<?, E> set, E from, E to, Txn txn);

    <E> void replaceAll(ObjectbasedSet<?, E> set, ObjectIterable<? extends E> from, ObjectIterable<? extends E> to, Txn txn);

    <E> void injectAll(ObjectbasedSet<?, E> set, ObjectIterable<? extends E> elements, Txn txn);

    <E> ObjectIterator<E> iterator(ObjectbasedSet<?, E> set, Txn txn);
}
