/* Stand-in for the maker's com.calnolio.base module (see README): only what the objectbase calls. */
package com.calnolio.base.scotty.underthehood.objectbase;

import com.calnolio.base.collection.ChangeEvent;
import com.calnolio.base.collection.InvalidationListener;

import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

/**
 * What an objectbased collection asks of its objectbase inside a transaction: the revision and
 * the listener array visible to that transaction. The listener defaults keep the array on the
 * collection itself (no per-revision log); managers that log listeners override them.
 */
public interface ChangeManager<COLL> {
    int revision(COLL collection, Txn txn);

    void setRevision(COLL collection, Txn txn, int revision);

    default Object[] listeners(COLL collection, Txn txn) {
        return collection instanceof ObjectbasedCollection<?> c ? c._listeners() : null;
    }

    default void injectChangedListener(COLL c, Consumer<? extends ChangeEvent<?, ?>> l, Txn txn) {
        edit(c, ls -> ObjectbaseListenerManager.injectChangedListener(ls, l));
    }

    default void injectWillChangeListener(COLL c, Consumer<? extends ChangeEvent<?, ?>> l, Txn txn) {
        edit(c, ls -> ObjectbaseListenerManager.injectWillChangeListener(ls, l));
    }

    default void extractWillChangeListener(COLL c, Consumer<? extends ChangeEvent<?, ?>> l, Txn txn) {
        edit(c, ls -> ObjectbaseListenerManager.extractWillChangeListener(ls, l));
    }

    default void extractWillChangeListenerByPredicate(COLL c, Predicate<?> p, Txn txn) {
        edit(c, ls -> ObjectbaseListenerManager.extractWillChangeListenerByPredicate(ls, p));
    }

    default void injectInvalidationListener(COLL c, InvalidationListener l, Txn txn) {
        edit(c, ls -> ObjectbaseListenerManager.injectInvalidationListener(ls, l));
    }

    default void injectListenersChangedListener(COLL c, InvalidationListener l, Txn txn) {
        edit(c, ls -> ObjectbaseListenerManager.injectListenersChangedListener(ls, l));
    }

    default void extractInvalidationListener(COLL c, InvalidationListener l, Txn txn) {
        edit(c, ls -> ObjectbaseListenerManager.extractInvalidationListener(ls, l));
    }

    default void extractChangedListener(COLL c, Consumer<? extends ChangeEvent<?, ?>> l, Txn txn) {
        edit(c, ls -> ObjectbaseListenerManager.extractChangedListener(ls, l));
    }

    default void extractChangedListenerByPredicate(COLL c, Predicate<?> p, Txn txn) {
        edit(c, ls -> ObjectbaseListenerManager.extractChangedListenerByPredicate(ls, p));
    }

    default void extractListenersChangedListener(COLL c, InvalidationListener l, Txn txn) {
        edit(c, ls -> ObjectbaseListenerManager.extractListenersChangedListener(ls, l));
    }

    private static void edit(Object collection, UnaryOperator<Object[]> f) {
        ObjectbasedCollection<?> c = (ObjectbasedCollection<?>) collection;
        c._setListeners(f.apply(c._listeners()));
    }
}
