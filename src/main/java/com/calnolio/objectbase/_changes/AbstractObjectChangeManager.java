/*
 * Base for change managers whose logs are RevisionChangeLog subclasses. applyChange looks up or
 * creates the log for the collection's oid, then hands it, together with the transaction's
 * revision and the collection, to a ChangeConsumer that records the actual change. New objects are
 * not routed to direct writes here; the assertion in getOrCreateChanges expects callers outside a
 * DirectWriteTxn not to pass them.
 */
package com.calnolio.objectbase._changes;

import com.calnolio.base.scotty.underthehood.objectbase.ChangeManager;
import com.calnolio.base.scotty.underthehood.objectbase.ObjectbaseTrojan;
import com.calnolio.base.scotty.underthehood.objectbase.ObjectbasedCollection;
import com.calnolio.base.scotty.underthehood.objectbase.Txn;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.objectbase.txn._internal.AbstractTxn;
import com.calnolio.objectbase.txn._internal.DirectWriteTxn;

import org.jetbrains.annotations.NotNull;

@EnhancedBySuperJava
abstract class AbstractObjectChangeManager<
        COLL extends ObjectbasedCollection<CM>,
        CM extends ChangeManager<COLL>,
        V extends RevisionChangeLog<COLL>>
        extends AbstractMutableChangeManager<COLL, V> {

    final void applyChange(@NotNull COLL collection, @NotNull Txn txn, boolean register,
            @NotNull ChangeConsumer<V, COLL> consumer) {
        AbstractTxn<?> t = (AbstractTxn<?>) txn;
        consumer.accept(getOrCreateChanges(collection, t), t.getRevision(), collection);
        // With register false, the change is only recorded in the log and
        // checkLockAndRegisterChange is not called.
        if (register) {
            t.checkLockAndRegisterChange(collection, true);
        }
    }

    /**
     * Supplies the log instance used when an oid has none yet.
     */
    abstract @NotNull V createChanges();

    private @NotNull V getOrCreateChanges(@NotNull COLL collection, @NotNull AbstractTxn<?> txn) {
        assert txn instanceof DirectWriteTxn || !txn.isNewObject(collection) : "no changes for new objects";
        int oid = ObjectbaseTrojan._getOid(collection);
        V changes = getChanges(oid);
        if (changes == null) {
            changes = createChanges();
            putChanges(oid, changes, txn);
        }
        return changes;
    }
}
