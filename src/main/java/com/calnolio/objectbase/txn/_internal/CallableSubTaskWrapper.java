package com.calnolio.objectbase.txn._internal;

import com.calnolio.base.scotty.underthehood.objectbase.Txn;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.base.superjava.Open;

import java.util.concurrent.Callable;

import org.jetbrains.annotations.NotNull;

/**
 * Use this class to execute a Callable in a sub task of the current Txn.
 * Subtasks should not be able to do any changes to the data.
 * <strong>Attention:</strong> anything you do in a sub task should be thread safe.
 */
@Open
@EnhancedBySuperJava
public class CallableSubTaskWrapper<T> implements Callable<T> {

	// only to abort this txn if the wrapped Callable does not check
	private final AbstractTxn<?> txn;
	private final Callable<T> callable;

	public CallableSubTaskWrapper(@NotNull Callable<T> callable) {
		this.callable = callable;
		// Captures the transaction of the creating thread, so the wrapper must be created on the
		// thread that owns the txn.
		this.txn = AbstractTxn.current();
	}

	@Override
	public T call() throws Exception {
		// On a different thread the txn is attached and then detached in finally, so pool threads
		// never keep it. On the owning thread it runs directly so the owner stays attached.
		if (Txn.currentOrNull() != txn) {
			// you can do parallel sub tasks. but that means that you switch the Txn object on the threads.
			// they execute a Txn with same TXNID
			txn.doAttach(true);
			try {
				return runAsSubTask();
			} finally {
				txn.detach();
			}
		} else {
			return runAsSubTask();
		}
	}

	private T runAsSubTask() throws Exception {
		// The previous flag is restored afterwards, so a nested sub task leaves the outer state
		// unchanged.
		boolean inSubTask = AbstractTxn.inSubTask.get();
		try {
			AbstractTxn.inSubTask.set(true);
			// this is for you faint hearted developers
			txn.checkCanceled();
			return callable.call();
		} finally {
			AbstractTxn.inSubTask.set(inSubTask);
		}
	}

}
