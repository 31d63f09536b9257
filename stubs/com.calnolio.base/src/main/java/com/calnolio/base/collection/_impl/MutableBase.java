/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection._impl;

import com.calnolio.base.collection.ChangeEvent;
import com.calnolio.base.collection.CollectionChange;
import com.calnolio.base.collection.Listenable;
import com.calnolio.base.scotty.underthehood.objectbase.BeamableCollection;
import com.calnolio.base.scotty.underthehood.objectbase.ChangeManager;
import com.calnolio.base.scotty.underthehood.objectbase.Objectbase;
import com.calnolio.base.scotty.underthehood.objectbase.ObjectbaseListenerManager;
import com.calnolio.base.scotty.underthehood.objectbase.Txn;

import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import org.jetbrains.annotations.Nullable;

/**
 * Base of the mutable collections and solos: revision, listener array, and the routing of public
 * operations. An objectbased instance (oid != 0) goes to its change manager when a transaction is
 * current; without one it reads the committed state and refuses writes. Any other instance always
 * works on its own content (the raw path).
 */
public abstract class MutableBase<CM extends ChangeManager<?>> extends Base implements BeamableCollection<CM>, Listenable {
    private volatile int revision;
    private volatile Object @Nullable [] listeners;

    /** The change manager of this kind. */
    abstract CM changeManager(Objectbase objectbase);

    /** The change manager of this kind in the transaction's objectbase. */
    final CM cm(Txn txn) {
        return changeManager(txn.objectbase());
    }

    /** The transaction a read routes to, or null for the raw path. */
    final @Nullable Txn txn() {
        return _oid() != 0 ? Txn.currentOrNull() : null;
    }

    /** The transaction a write routes to, or null for the raw path. */
    final @Nullable Txn writeTxn() {
        if (_oid() == 0) {
            return null;
        }
        Txn txn = Txn.currentOrNull();
        if (txn == null) {
            throw new IllegalStateException("Persistent objects can only be modified within write transaction!");
        }
        return txn;
    }

    @SuppressWarnings("unchecked")
    private ChangeManager<Object> anyManager(Txn txn) {
        return (ChangeManager<Object>) cm(txn);
    }

    /**
     * Runs one public write, routed or raw, and tells the listeners visible to the transaction
     * before and after it.
     */
    final <R> R write(Function<Txn, R> routed, Supplier<R> raw, String operation, Object... arguments) {
        Txn txn = writeTxn();
        Object[] ls = txn == null ? listeners : anyManager(txn).listeners(this, txn);
        CollectionChange event = ls == null ? null : new CollectionChange(operation, arguments);
        if (event != null) {
            ObjectbaseListenerManager.fireWillChange(ls, event);
        }
        R result = txn == null ? raw.get() : routed.apply(txn);
        if (event != null) {
            ObjectbaseListenerManager.fireChanged(ls, event, this);
        }
        return result;
    }

    /** {@link #write} for operations without a result. */
    final void run(Consumer<Txn> routed, Runnable raw, String operation, Object... arguments) {
        write(t -> {
            routed.accept(t);
            return null;
        }, () -> {
            raw.run();
            return null;
        }, operation, arguments);
    }

    @Override
    public final int _revision() {
        return revision;
    }

    @Override
    public final void _setRevision(int revision) {
        this.revision = revision;
    }

    @Override
    public final void o_setRevision(int revision) {
        Txn txn = writeTxn();
        if (txn == null) {
            this.revision = revision;
        } else {
            anyManager(txn).setRevision(this, txn, revision);
        }
    }

    @Override
    public final Object @Nullable [] _listeners() {
        return listeners;
    }

    @Override
    public final void _setListeners(Object @Nullable [] listeners) {
        this.listeners = listeners;
    }

    private void editListeners(UnaryOperator<Object[]> raw, BiConsumer<ChangeManager<Object>, Txn> routed) {
        Txn txn = writeTxn();
        if (txn == null) {
            listeners = raw.apply(listeners);
        } else {
            routed.accept(anyManager(txn), txn);
        }
        ObjectbaseListenerManager.fireListenersChanged(txn == null ? listeners : anyManager(txn).listeners(this, txn), this);
    }

    @Override
    public final void injectChangedListener(Consumer<? extends ChangeEvent<?, ?>> l) {
        editListeners(ls -> ObjectbaseListenerManager.injectChangedListener(ls, l), (cm, t) -> cm.injectChangedListener(this, l, t));
    }

    @Override
    public final void extractChangedListener(Consumer<? extends ChangeEvent<?, ?>> l) {
        editListeners(ls -> ObjectbaseListenerManager.extractChangedListener(ls, l), (cm, t) -> cm.extractChangedListener(this, l, t));
    }
}
