/*
 * Runs a read-only transaction on top of AbstractTxn: it reads at the base revision, and any
 * attempt to register, deregister or create objects throws IllegalStateException. begin checks for
 * the IDLE state while holding the objectbase monitor, execution takes and releases the data lock
 * with the flag false, and preCommit registers the transaction and builds a CommitEvent with an
 * empty change list. The hooks that would clear changes, advance the revision or push local change
 * events do nothing.
 */
package com.calnolio.objectbase.txn._internal;

import static com.calnolio.base.sugar.Checks.checkState;

import com.calnolio.base.collection.list.IList;
import com.calnolio.base.scotty.underthehood.objectbase.Objectbased;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.objectbase.ObjectbaseException;
import com.calnolio.objectbase.ObjectbaseStates.TxnState;
import com.calnolio.objectbase.TransactionDetails.TransactionType;
import com.calnolio.objectbase._internal.AbstractObjectbase;
import com.calnolio.objectbase._internal.Revision;
import com.calnolio.objectbase.txn.ReadTxn;

import org.jetbrains.annotations.NotNull;

@EnhancedBySuperJava
public final class ReadTxnImpl<E> extends AbstractTxn<E> implements ReadTxn {

    public ReadTxnImpl(@NotNull final AbstractObjectbase objectbase,
                       @NotNull final OperationExecutionContext<E> operationContext,
                       final int txnId) throws ObjectbaseException {
        super(objectbase, operationContext, txnId);
    }

    /**
     * Always the base revision, because a read transaction never creates one.
     */
    @Override
    public @NotNull Revision getRevision() {
        return getBaseRevision();
    }

    /**
     * Here "new" means only that the object is not yet objectbased, since a read transaction
     * cannot create instances.
     */
    @Override
    public boolean isNewObject(@NotNull final Objectbased obj) {
        // an object that is not objectbased yet counts as new
        return !obj._isObjectbased();
    }

    @Override
    public void checkLockAndRegisterChange(@NotNull final Objectbased obj,
                                           final boolean isValueChange) {
        throw new IllegalStateException("Can't register changes in read transaction!");
    }

    @Override
    public void deRegisterChange(@NotNull final Objectbased obj) {
        throw new IllegalStateException("Can't deRegister changes in read transaction!");
    }

    @Override
    public int newTransientInstance(final Objectbased obj) {
        throw new IllegalStateException("Can't create new objects changes in read transaction!");
    }

    /**
     * The IDLE check and super.begin both run under the objectbase monitor, so no other code
     * synchronized on it can change the state between them.
     */
    @Override
    public void begin() {
        synchronized (objectbase) {
            checkState(getTxnState() == TxnState.IDLE, "Can't begin transaction that is not IDLE!");
            super.begin();
        }
    }

    /**
     * The kind is taken only from the context's channel flag: CHANNEL_READ when it is set, READ
     * otherwise.
     */
    @Override
    public @NotNull TransactionType type() {
        if (isChannelTransaction()) {
            return TransactionType.CHANNEL_READ;
        } else {
            return TransactionType.READ;
        }
    }

    /**
     * Passes false, the same flag that releaseDataLockForExecution uses; the two calls must keep
     * matching arguments.
     */
    @Override
    protected void acquireDataLockForExecution() {
        objectbase.acquireDataLock(false);
    }

    @Override
    protected void releaseDataLockForExecution() {
        objectbase.releaseDataLock(false);
    }

    /**
     * The CommitEvent carries an empty change list, and both revision values come from the base
     * revision, because getRevision returns it.
     */
    @Override
    @NotNull
    protected CommitEvent preCommit() {
        registerWithObjectbase();
        return new CommitEvent(identifier(), objectbase().uuid(), getRevision().getRevisionID(),
                               IList.of(), getBaseRevision().getLastLNID(), getName());
    }

    @Override
    void clearChanges() {
        // do nothing
    }

    @Override
    protected void setCurrentRevision() {
        // in read transactions we don't set new revisions
    }

    @Override
    protected void pushLocalObjectChangeEvents() {
    }
}
