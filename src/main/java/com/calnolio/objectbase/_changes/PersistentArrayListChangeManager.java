/*
 * Routes list operations on an objectbased list through per-revision change records kept for that
 * list. Reads look up the changes by the list's oid: with none, they read the list's stored state
 * directly; otherwise they ask the changes for the view at the transaction's revision. Writes
 * obtain the transaction's changes through getTxnChanges, record the operation at the
 * transaction's revision, and then call checkLockAndRegisterChange with the list. beamChangeBody
 * serialises a revision's changes, and applyChangeBody reads them back as a delta and replays it
 * through this manager.
 */
package com.calnolio.objectbase._changes;

import com.calnolio.base.collection.iterate.ObjectIterable;
import com.calnolio.base.collection.iterate.ObjectIterator;
import com.calnolio.base.collection.list.IIntList;
import com.calnolio.base.collection.list.RList;
import com.calnolio.base.collection.set.ISet;
import com.calnolio.base.scotty.underthehood.ValueReader;
import com.calnolio.base.scotty.underthehood.ValueWriter;
import com.calnolio.base.scotty.underthehood.objectbase.ListChangeManager;
import com.calnolio.base.scotty.underthehood.objectbase.ObjectbaseTrojan;
import com.calnolio.base.scotty.underthehood.objectbase.ObjectbasedList;
import com.calnolio.base.scotty.underthehood.objectbase.Txn;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.objectbase._internal.Revision;
import com.calnolio.objectbase.txn._internal.AbstractTxn;
import com.calnolio.objectbase.txn._internal.WriteTxnImpl;

import java.io.IOException;
import java.util.Comparator;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;

@EnhancedBySuperJava
public final class PersistentArrayListChangeManager
        extends AbstractCollectionChangeManager<ObjectbasedList<?, ?>, ListChangeManager, RevisionedListChanges>
        implements ListChangeManager {
    /**
     * getFormatVersion reports TYPE_ID_CHANGES, while supportedVersions accepts both ids when
     * reading.
     */
    static final int TYPE_ID_LIST = 1;
    static final int TYPE_ID_CHANGES = 18;

    @Override
    public <THIS extends RList<E>, E> E get(final ObjectbasedList<THIS, E> thiz, final int i, final Txn any_txn) {
        // Every Txn handed in must be an AbstractTxn, or the cast throws ClassCastException; the
        // revision used for every lookup comes from it.
        final var txn = (AbstractTxn) any_txn;
        var changes = getChanges(ObjectbaseTrojan._getOid(thiz));
        // Without a change record the element comes straight from the stored list; otherwise the
        // record resolves index i at the transaction's revision.
        return changes == null ? thiz._get(i) : changes.get(txn.getRevision(), i, thiz);
    }

    @Override
    public <THIS extends RList<E>, E> void injectAllAt(ObjectbasedList<THIS, E> thiz, int i,
                                                       ObjectIterable<? extends E> es, Txn any_txn) {
        var txn = (AbstractTxn) any_txn;
        RevisionedListChanges changes = getTxnChanges(thiz, txn);
        changes.injectAll(txn.getRevision(), i, es, thiz);
        txn.checkLockAndRegisterChange(thiz, true);
    }

    @Override
    public int size(ObjectbasedList<?, ?> thiz, final Txn any_txn) {
        final var txn = (AbstractTxn) any_txn;
        return sizeOf(thiz, txn);
    }

    @Override
    public <THIS extends RList<E>, E> void reset(ObjectbasedList<THIS, E> thiz, ObjectIterable<E> es,
                                                 final Txn any_txn) {
        var txn = (AbstractTxn) any_txn;
        RevisionedListChanges changes = getTxnChanges(thiz, txn);
        // Resetting first and then injecting at index 0 replaces the whole content: a list [a, b]
        // reset with [c] ends as [c].
        changes.resetList(txn.getRevision(), thiz);
        changes.injectAll(txn.getRevision(), 0, es, thiz);
        txn.checkLockAndRegisterChange(thiz, true);
    }

    @Override
    public <This extends RList<E>, E> E extractReturningElement(
            ObjectbasedList<This, E> thiz, int i, final Txn any_txn) {
        var txn = (AbstractTxn) any_txn;
        E element = getTxnChanges(thiz, txn).extractAt(txn.getRevision(), i, thiz);
        txn.checkLockAndRegisterChange(thiz, true);
        return element;
    }

    @Deprecated(forRemoval = true)
    @Override
    public <This extends RList<E>, E> void extractAll(
            final ObjectbasedList<This, E> thiz, final @NotNull ObjectIterable<? extends E> items, final Txn txn) {
        // Kept only to satisfy the interface; any call throws.
        throw new IllegalStateException("not called anymore");
    }

    @Deprecated(forRemoval = true)
    @Override
    public <This extends RList<E>, E> void absentAll(
            final ObjectbasedList<This, E> thiz, final @NotNull ObjectIterable<? extends E> items, final Txn txn) {
        throw new IllegalStateException("not called anymore");
    }

    @Override
    public <This extends RList<E>, E> void extractAllAt(final ObjectbasedList<This, E> thiz, final Txn any_txn,
                                                        final @NotNull IIntList indexes) {
        // An empty index list returns before any changes object is fetched or the list is
        // registered.
        if (indexes.isEmpty()) {
            return;
        }
        if (indexes.size() == 1) {
            // A single index takes the single-element path, which also registers the change.
            extractReturningElement(thiz, indexes.get(0), any_txn);
            return;
        }
        final var txn = (AbstractTxn) any_txn;
        RevisionedListChanges changes = getTxnChanges(thiz, txn);
        changes.extractAll(txn.getRevision(), indexes, thiz);
        txn.checkLockAndRegisterChange(thiz, true);
    }

    @Override
    public <THIS extends RList<E>, E> void replaceAt(ObjectbasedList<THIS, E> thiz, int i, E e, Txn any_txn) {
        var txn = (AbstractTxn) any_txn;
        RevisionedListChanges changes = getTxnChanges(thiz, txn);
        changes.replaceAt(txn.getRevision(), i, e, thiz);
        txn.checkLockAndRegisterChange(thiz, true);
    }

    @Override
    public <THIS extends RList<E>, E> boolean extractIf(
            ObjectbasedList<THIS, E> thiz, Predicate<? super E> condition, Txn any_txn) {
        var txn = (AbstractTxn) any_txn;
        RevisionedListChanges changes = getTxnChanges(thiz, txn);
        // Success is found by comparing sizes read through sizeOf at the same revision: 5 before
        // removeIf and 3 after returns true, and equal sizes return false.
        var oldSize = this.size(thiz, any_txn);
        changes.removeIf(txn.getRevision(), condition, thiz);
        txn.checkLockAndRegisterChange(thiz, true);
        return oldSize != this.size(thiz, any_txn);
    }

    @Override
    public <THIS extends RList<E>, E> void trim(ObjectbasedList<THIS, E> thiz, Txn txn) {
        // ignore
    }

    @Override
    public <This extends RList<E>, E> void clear(ObjectbasedList<This, E> thiz, Txn any_txn) {
        var txn = (AbstractTxn) any_txn;
        RevisionedListChanges changes = getTxnChanges(thiz, txn);
        // Clearing is recorded as a reset of the list at this revision, with nothing injected
        // afterwards.
        changes.resetList(txn.getRevision(), thiz);
        txn.checkLockAndRegisterChange(thiz, true);
    }

    @Override
    public <This extends RList<E>, E> ObjectIterator<E> iterator(ObjectbasedList<This, E> thiz, Txn any_txn) {
        var txn = (AbstractTxn) any_txn;
        var changes = getChanges(ObjectbaseTrojan._getOid(thiz));
        // Iteration follows the same fallback as get: the stored list's iterator is used when no
        // changes exist.
        return changes == null ? thiz._iterator(): changes.iterator(txn.getRevision(), thiz);
    }

    @Override
    public <THIS extends RList<E>, E> int indexOf(ObjectbasedList<THIS, E> thiz, E e, Txn any_txn) {
        var txn = (AbstractTxn) any_txn;
        var changes = getChanges(ObjectbaseTrojan._getOid(thiz));
        return changes == null ? thiz._indexOf(e) : changes.indexOf(txn.getRevision(), e, thiz);
    }

    @Override
    public <THIS extends RList<E>, E> void injectAt(ObjectbasedList<THIS, E> thiz, int i, E e, Txn any_txn) {
        var txn = (AbstractTxn) any_txn;
        RevisionedListChanges changes = getTxnChanges(thiz, txn);
        changes.injectAt(txn.getRevision(), i, e, thiz);
        txn.checkLockAndRegisterChange(thiz, true);
    }

    @Override
    public <THIS extends RList<E>, E> void sort(ObjectbasedList<THIS, E> thiz, Comparator<? super E> c, Txn any_txn) {
        var txn = (AbstractTxn) any_txn;
        RevisionedListChanges changes = getTxnChanges(thiz, txn);
        changes.sort(txn.getRevision(), c, thiz);
        txn.checkLockAndRegisterChange(thiz, true);
    }

    @Override
    public <THIS extends RList<E>, E> void reverse(ObjectbasedList<THIS, E> thiz, Txn any_txn) {
        var txn = (AbstractTxn) any_txn;
        RevisionedListChanges changes = getTxnChanges(thiz, txn);
        changes.reverse(txn.getRevision(), thiz);
        txn.checkLockAndRegisterChange(thiz, true);
    }

    @Override
    public <THIS extends RList<E>, E> void order(ObjectbasedList<THIS, E> thiz, IIntList order, Txn any_txn) {
        var txn = (AbstractTxn) any_txn;
        RevisionedListChanges changes = getTxnChanges(thiz, txn);
        changes.reorder(txn.getRevision(), thiz, order);
        txn.checkLockAndRegisterChange(thiz, true);
    }

    @Override
    public <THIS extends RList<E>, E> void move(
            ObjectbasedList<THIS, E> thiz, int from, int toExclusive, int target, Txn any_txn) {
        var txn = (AbstractTxn) any_txn;
        RevisionedListChanges changes = getTxnChanges(thiz, txn);
        // The range bounds and target are passed on unchanged; the changes object interprets them
        // against the list as seen at this revision.
        changes.move(txn.getRevision(), thiz, from, toExclusive, target);
        txn.checkLockAndRegisterChange(thiz, true);
    }

    @Override
    public <This extends RList<E>, E> E[] toArray(ObjectbasedList<This, E> thiz, Class<E> component, Txn any_txn) {
        var txn = (AbstractTxn) any_txn;
        var changes = getChanges(ObjectbaseTrojan._getOid(thiz));
        return changes == null
                ? thiz._toArray(component)
                : changes.toArray(txn.getRevision(), component, thiz);
    }

    @Override
    void beamChangeBody(
            @NotNull ObjectbasedList<?, ?> list, @NotNull Revision revision, @NotNull WriteTxnImpl<?> txn,
            @NotNull ValueWriter writer, @NotNull RevisionedListChanges changes)
            throws IOException {
        // The parent's body is written before the list changes, which matches applyChangeBody
        // reading the parent's part before the delta.
        super.beamChangeBody(list, revision, txn, writer, changes);
        changes.writeChanges(revision, writer, list);
    }

    @Override
    void applyChangeBody(
            final int vers, @NotNull ObjectbasedList<?, ?> list, @NotNull ValueReader reader,
            @NotNull WriteTxnImpl<?> txn)
            throws IOException {
        super.applyChangeBody(vers, list, reader, txn);
        // The delta is read using the list's size as seen by this transaction and is then replayed
        // through this manager with the same transaction.
        final var delta = RevisionedListChanges.ListDelta.read(vers, reader, sizeOf(list, txn));
        delta.replay(list, this, txn);
    }

    @Override
    int getFormatVersion() {
        return TYPE_ID_CHANGES;
    }

    @NotNull
    @Override
    ISet<Integer> supportedVersions() {
        return ISet.of(TYPE_ID_LIST, TYPE_ID_CHANGES);
    }

    @Override
    @NotNull
    RevisionedListChanges createChanges() {
        // Each call returns a new changes object.
        return new RevisionedListChanges();
    }

    private int sizeOf(@NotNull ObjectbasedList<?, ?> list, @NotNull AbstractTxn<?> txn) {
        RevisionedListChanges changes = getChanges(ObjectbaseTrojan._getOid(list));
        // Same fallback as the reads: the stored size is used when the list has no change record,
        // otherwise the size at the transaction's revision.
        return changes == null ? list._size() : changes.size(txn.getRevision(), list);
    }
}
