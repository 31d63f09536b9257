/*
 * Tracks, per transaction, the revision number and listener array of a collection, on top of the
 * change map that AbstractMutableChangeManager keys by the collection's oid. Reads look up the
 * change log for the oid and take the value recorded at or below the transaction's revision; with
 * no log they fall back to the values stored on the collection. A write goes straight onto the
 * collection when the transaction reports the collection as a new object. Otherwise the write is
 * recorded in the log under the transaction's revision, and then checkLockAndRegisterChange is
 * called on the transaction. All ten inject and extract methods go through applyListenerChange,
 * which reads the current array, transforms it and stores the result the same way.
 */
package com.calnolio.objectbase._changes;

import com.calnolio.base.collection.ChangeEvent;
import com.calnolio.base.collection.InvalidationListener;
import com.calnolio.base.scotty.underthehood.ValueReader;
import com.calnolio.base.scotty.underthehood.ValueWriter;
import com.calnolio.base.scotty.underthehood.objectbase.ChangeManager;
import com.calnolio.base.scotty.underthehood.objectbase.ObjectbaseListenerManager;
import com.calnolio.base.scotty.underthehood.objectbase.ObjectbaseTrojan;
import com.calnolio.base.scotty.underthehood.objectbase.ObjectbasedCollection;
import com.calnolio.base.scotty.underthehood.objectbase.Txn;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.objectbase._internal.Revision;
import com.calnolio.objectbase.txn._internal.AbstractTxn;
import com.calnolio.objectbase.txn._internal.DirectWriteTxn;
import com.calnolio.objectbase.txn._internal.WriteTxnImpl;

import java.io.IOException;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;

@EnhancedBySuperJava
abstract class AbstractCollectionChangeManager<
        COLL extends ObjectbasedCollection<CM>,
        CM extends ChangeManager<COLL>,
        V extends ListenersChangeLog<COLL>>
        extends AbstractMutableChangeManager<COLL, V> implements ChangeManager<COLL> {

    @Override
    public final int revision(COLL collection, Txn txn) {
        // The cast expects an AbstractTxn; any other Txn implementation throws ClassCastException
        // here.
        AbstractTxn<?> t = (AbstractTxn<?>) txn;
        V changes = getChanges(ObjectbaseTrojan._getOid(collection));
        // revisionAt uses a floor lookup, so a transaction at revision r7 sees a value put at r5
        // when nothing was put at r6 or r7.
        return changes != null ? changes.revisionAt(t.getRevision(), collection) : collection._revision();
    }

    @Override
    public final void setRevision(COLL collection, Txn txn, int rev) {
        AbstractTxn<?> t = (AbstractTxn<?>) txn;
        // For an object that is new in this transaction, the value goes onto the collection and no
        // change log is made, as getTxnChanges asserts.
        if (t.isNewObject(collection)) {
            collection._setRevision(rev);
        } else {
            getTxnChanges(collection, t).putRevision(t.getRevision(), rev);
            // Called only after the log entry exists, so the registered change already has its
            // value recorded.
            t.checkLockAndRegisterChange(collection, true);
        }
    }

    @Override
    public final Object[] listeners(COLL collection, Txn txn) {
        AbstractTxn<?> t = (AbstractTxn<?>) txn;
        V changes = getChanges(ObjectbaseTrojan._getOid(collection));
        // Same floor lookup as revision(), but over listener snapshots; with no log the
        // collection's own listener array is returned.
        return changes != null ? changes.getListeners(t.getRevision(), collection) : collection._listeners();
    }

    @Override
    public final void injectChangedListener(COLL collection, Consumer<? extends ChangeEvent<?, ?>> listener, Txn txn) {
        // Each inject and extract method below hands applyListenerChange a function from the
        // current listener array to the new one, built by ObjectbaseListenerManager.
        applyListenerChange(collection, txn, listeners ->
                ObjectbaseListenerManager.injectChangedListener(listeners, listener));
    }

    @Override
    public final void injectWillChangeListener(COLL collection, Consumer<? extends ChangeEvent<?, ?>> listener, Txn txn) {
        applyListenerChange(collection, txn, listeners ->
                ObjectbaseListenerManager.injectWillChangeListener(listeners, listener));
    }

    @Override
    public final void extractWillChangeListener(COLL collection, Consumer<? extends ChangeEvent<?, ?>> listener, Txn txn) {
        applyListenerChange(collection, txn, listeners ->
                ObjectbaseListenerManager.extractWillChangeListener(listeners, listener));
    }

    @Override
    public final void extractWillChangeListenerByPredicate(COLL collection, Predicate<?> predicate, Txn txn) {
        applyListenerChange(collection, txn, listeners ->
                ObjectbaseListenerManager.extractWillChangeListenerByPredicate(listeners, predicate));
    }

    @Override
    public final void injectInvalidationListener(COLL collection, InvalidationListener listener, Txn txn) {
        applyListenerChange(collection, txn, listeners ->
                ObjectbaseListenerManager.injectInvalidationListener(listeners, listener));
    }

    @Override
    public final void injectListenersChangedListener(COLL collection, InvalidationListener listener, Txn txn) {
        applyListenerChange(collection, txn, listeners ->
                ObjectbaseListenerManager.injectListenersChangedListener(listeners, listener));
    }

    @Override
    public final void extractInvalidationListener(COLL collection, InvalidationListener listener, Txn txn) {
        applyListenerChange(collection, txn, listeners ->
                ObjectbaseListenerManager.extractInvalidationListener(listeners, listener));
    }

    @Override
    public final void extractChangedListener(COLL collection, Consumer<? extends ChangeEvent<?, ?>> listener, Txn txn) {
        applyListenerChange(collection, txn, listeners ->
                ObjectbaseListenerManager.extractChangedListener(listeners, listener));
    }

    @Override
    public final void extractChangedListenerByPredicate(COLL collection, Predicate<?> predicate, Txn txn) {
        applyListenerChange(collection, txn, listeners ->
                ObjectbaseListenerManager.extractChangedListenerByPredicate(listeners, predicate));
    }

    @Override
    public final void extractListenersChangedListener(COLL collection, InvalidationListener listener, Txn txn) {
        applyListenerChange(collection, txn, listeners ->
                ObjectbaseListenerManager.extractListenersChangedListener(listeners, listener));
    }

    @Override
    void applyChangeBody(int version, @NotNull COLL collection, @NotNull ValueReader reader, @NotNull WriteTxnImpl<?> txn)
            throws IOException {
        // Reads back the single int that beamChangeBody writes, so the two methods must keep the
        // same field order.
        collection.o_setRevision(reader.readInt());
    }

    @Override
    void beamChangeBody(@NotNull COLL collection, @NotNull Revision revision, @NotNull WriteTxnImpl<?> txn,
                        @NotNull ValueWriter writer, @NotNull V changes) throws IOException {
        // Writes the revision number visible at the given revision, falling back to the
        // collection's own when the log has none at or below it.
        writer.writeInt(changes.revisionAt(revision, collection));
    }

    final @NotNull V getTxnChanges(@NotNull COLL collection, @NotNull AbstractTxn<?> txn) {
        // Checked only with assertions enabled: outside a DirectWriteTxn, new objects must take
        // their values directly rather than through a log.
        assert txn instanceof DirectWriteTxn || !txn.isNewObject(collection) : "no changes for new objects";
        return getOrCreateChanges(ObjectbaseTrojan._getOid(collection), txn);
    }

    private void applyListenerChange(@NotNull COLL collection, @NotNull Txn txn, @NotNull Function<Object[], Object[]> f) {
        AbstractTxn<?> t = (AbstractTxn<?>) txn;
        // Reads through listeners(), so the function starts from the array this transaction
        // already sees, including its own earlier changes at the same revision.
        Object[] listeners = f.apply(listeners(collection, txn));
        if (t.isNewObject(collection)) {
            collection._setListeners(listeners);
        } else {
            // Uses getOrCreateChanges directly, not getTxnChanges; new objects have already been
            // routed to the branch above.
            getOrCreateChanges(ObjectbaseTrojan._getOid(collection), t).putListeners(t.getRevision(), listeners);
            t.checkLockAndRegisterChange(collection, true);
        }
    }

    /**
     * Creates the subclass's log lazily with createChanges and registers it with putChanges under
     * the oid before returning it.
     */
    private @NotNull V getOrCreateChanges(int oid, @NotNull AbstractTxn<?> txn) {
        V changes = getChanges(oid);
        if (changes == null) {
            changes = createChanges();
            putChanges(oid, changes, txn);
        }
        return changes;
    }

    /**
     * Subclasses supply the concrete ListenersChangeLog instance used when an oid has no log yet.
     */
    abstract @NotNull
    V createChanges();
}
