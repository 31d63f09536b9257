package com.calnolio.objectbase.txn._internal;

import com.calnolio.base.collection.list.IListBuilder;
import com.calnolio.base.scotty.underthehood.objectbase.Objectbased;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.objectbase.ObjectbaseException;
import com.calnolio.objectbase._changes.ChangeElement;
import com.calnolio.objectbase._internal.AbstractObjectbase;

import org.jetbrains.annotations.NotNull;

/**
 * A write transaction where changes are directly applied to the Objectbase
 */
@EnhancedBySuperJava
public final class DirectWriteTxn<E> extends WriteTxnImpl<E> {

	public DirectWriteTxn(@NotNull AbstractObjectbase objectbase, @NotNull OperationExecutionContext<E> executionContext, int txnId) throws ObjectbaseException {
		super(objectbase, executionContext, txnId);
	}

	@Override
	public boolean isNewObject(@NotNull Objectbased objectbased) {
		// Every object is reported as new, whatever its actual state.
		return true;
	}

	@Override
	protected void doLog(@NotNull IListBuilder<ChangeElement> builder) {
		// The direct-applied changes are not logged.
	}

	@Override
	protected void pushLocalObjectChangeEvents() {
		// Within this transaction type, change events were already generated and processed.
		// So here it's neither necessary nor allowed to generate them again.
	}

	@Override
	synchronized void notifyCommitted() throws ObjectbaseException, InterruptedException {
		// In silent mode the commit bypasses the notification path of WriteTxnImpl.
		if (silent) {
			clearCommitEvent();
		} else {
			super.notifyCommitted();
		}
	}

	@Override
	protected void acquireDataLockForExecution() {
		// Passes true here, and releaseDataLockForExecution passes the same flag. Both must change
		// together so acquire and release stay paired.
		objectbase.acquireDataLock(true);
	}

	@Override
	protected void releaseDataLockForExecution() {
		objectbase.releaseDataLock(true);
	}

}
