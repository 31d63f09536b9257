/*
 * Cancels a transaction by its identifier for ObjectbaseManagement. It looks in the wrapped
 * objectbase's running transactions first, then its pending ones, rejects channel transactions,
 * cancels the match and wakes every thread waiting on the objectbase monitor.
 */
package com.calnolio.objectbase._internal;

import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.objectbase.ObjectbaseManagement;
import com.calnolio.objectbase.txn._internal.AbstractTxn;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implementation of the {@link ObjectbaseManagement} interface.
 */
@EnhancedBySuperJava
public final class ObjectbaseManagementImpl implements ObjectbaseManagement {
    private final AbstractObjectbase objectbase;

    ObjectbaseManagementImpl(@NotNull AbstractObjectbase objectbase) {
        this.objectbase = objectbase;
    }

    @Override
    public boolean cancelTransaction(long identifier, @NotNull String reason) {
        // The pending list is searched only when no running transaction matches. If neither list
        // holds the identifier, the method returns false and changes nothing.
        @Nullable AbstractTxn<?> txn = objectbase.runningTransactions().firstMatchOrNull(t -> t.identifier() == identifier);
        if (txn == null) {
            txn = objectbase.pendingTransactions().firstMatchOrNull(t -> t.identifier() == identifier);
        }
        if (txn == null) {
            return false;
        }
        // This check comes before cancelTransaction, so a channel transaction is left as it was
        // when the exception is thrown.
        if (txn.isChannelTransaction()) {
            throw new IllegalArgumentException("cancelTransaction() cannot be called for channel transactions, transaction identifier: " + identifier);
        }
        txn.cancelTransaction(reason, true);
        // a pending write waits on the objectbase monitor and sees the cancel only once woken
        synchronized (objectbase) {
            objectbase.notifyAll();
        }
        return true;
    }


}
