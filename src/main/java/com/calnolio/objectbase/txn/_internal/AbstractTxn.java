/*
 * Runs the lifecycle shared by read and write transactions on an objectbase; subclasses supply the
 * revision, change tracking, data locking and commit event. The constructor links a nested
 * transaction under its parent and picks a write lock, begin() fixes the base revision, sets
 * RUNNING and attaches the calling thread, and commit() runs doCommit() then finishCommit(),
 * aborting if the state is still RUNNING afterwards. Parent links form a tree rooted at the master
 * transaction, which alone releases paused write transactions and sends commit notifications for
 * the whole tree. A static map tracks which thread runs which transaction, and each transaction
 * keeps a per-objectbase map of nested transactions that is merged upward on commit.
 */
package com.calnolio.objectbase.txn._internal;

import com.calnolio.base.collection.JdkCollectionBridge;
import com.calnolio.base.collection.iterate.ObjectIterable;
import com.calnolio.base.collection.list.WList;
import com.calnolio.base.collection.map.WMap;
import com.calnolio.base.collection.set.RSet;
import com.calnolio.base.collection.set.WSet;
import com.calnolio.base.scotty.underthehood.objectbase.Objectbased;
import com.calnolio.base.scotty.underthehood.objectbase.Txn;
import com.calnolio.base.sugar.Checks;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.objectbase.ObjectbaseException;
import com.calnolio.objectbase.ObjectbaseStates.TxnState;
import com.calnolio.objectbase.TransactionDetails.TransactionType;
import com.calnolio.objectbase._internal.AbstractObjectbase;
import com.calnolio.objectbase._internal.Revision;
import com.calnolio.objectbase._internal.ThreadUtil;
import com.calnolio.objectbase.locking.Lockable;
import com.calnolio.objectbase.txn.ManagedTxn;
import com.calnolio.objectbase.txn.TxnCanceledException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@EnhancedBySuperJava
public abstract class AbstractTxn<E> implements
		ManagedTxn,
		Txn {
	
	/**
	 * Maps each thread to the transaction registered on it. Writes and snapshots lock the map
	 * itself, while getTxnIfPresent and containsTransaction read it without that lock.
	 */
	private final static WMap<Thread, AbstractTxn<?>> threadTxns
		= WMap.of();
	
	/**
	 * At most one transaction per objectbase within this subtree. registerWithObjectbase fills it,
	 * mergeIntoParent copies it upward, resolveBaseRevision reads the ancestors' maps, and
	 * clearTransactionState empties it.
	 */
	private final WMap<AbstractObjectbase, AbstractTxn<?>> txnByObjectbase;
	
	@NotNull
	final AbstractObjectbase objectbase;
	
	@NotNull
	private final String name;
	
	private final long txnId;
	
	@NotNull
	private volatile TxnState txnState = TxnState.IDLE;
	
	@Nullable
	private final AbstractTxn<?> parentTxn;
	
	private final long schedulingTime;
	
	/**
	 * Pausing for write transactions, non-pausing for nested read transactions, and null for
	 * top-level read transactions; begin() hands it to pauseWriteTransactions.
	 */
	@Nullable
	private final WriteTxnLock writeLock;
	
	private volatile long startTimestamp;
	private volatile long startTime;
	private volatile Revision baseRevision;
	
	/**
	 * Holds direct children only, and getAllDependentTransactions recurses through them. The
	 * synchronized list lets addChildTxn run while another thread walks it under the list lock.
	 */
	private final List<AbstractTxn<?>> dependentTxns =
			Collections.synchronizedList(new ArrayList<AbstractTxn<?>>());
	
	/**
	 * When false, notifyCommitted discards the pending event instead of passing it to commit
	 * listeners.
	 */
	final boolean notifiesCommitListeners;
	
	private final AtomicBoolean canceled = new AtomicBoolean(false);
	
	/**
	 * Set at the start of doCommit and never reset here. While it is set, checkCanceled ignores a
	 * cancel on the primary thread but throws in sub-tasks, and cancelTransaction repeats its
	 * interrupt step.
	 */
	private volatile boolean committing;
	
	/**
	 * Produced by preCommit in doCommit and consumed at most once by notifyCommitted.
	 */
	@Nullable
	private volatile CommitEvent pendingCommitEvent;
	
	private final boolean nestingAllowed;
	private final boolean channelTransaction;
	
	/**
	 * Guarded by synchronized(this). detachWithTimeout creates it for a positive timeout, and
	 * doAttach(false) cancels it.
	 */
	private Timer timeoutTimer;
	
	/**
	 * Per-thread flag; commit, abort, attach and detach refuse to run while it is true.
	 */
	static final ThreadLocal<Boolean> inSubTask =
		ThreadLocal.withInitial(() -> false);
	
	// ---- CONSTRUCTORS ----
	
	AbstractTxn(
			@NotNull final AbstractObjectbase objectbase,
			@NotNull final OperationExecutionContext<E> context,
			final long txnId) throws ObjectbaseException {
		this.objectbase = objectbase;
		this.name = context.getName();
		this.txnId = txnId;
		this.parentTxn = context.getParentTransaction();
		this.txnByObjectbase = WMap.of();
		this.nestingAllowed = context.isNestingAllowed();
		this.channelTransaction = context.isChannelTransaction();
		
		notifiesCommitListeners = context.isDataLockRequired();
		
		// The parallel-write check runs before addChildTxn, so this transaction is not yet in the
		// master's dependent tree; both run under the master's lock, so two parallel children
		// can't both pass the check. addChildTxn fails unless the parent is RUNNING.
		if (parentTxn != null) {
			synchronized (parentTxn.getMasterTransaction()) {
				if (this instanceof WriteTxnImpl<?>) {
					parentTxn.getMasterTransaction().checkNoParallelWrite(objectbase);
				}
				
				parentTxn.addChildTxn(this);
			}
		}
		
		// getMasterTransaction follows parentTxn up to the root, so this must come after parentTxn
		// is assigned.
		if (this instanceof WriteTxnImpl<?>) {
			writeLock = WriteTxnLock.pausing(getMasterTransaction());
		} else if (parentTxn != null) {
			writeLock = WriteTxnLock.nonPausing(getMasterTransaction());
		} else {
			writeLock = null;
		}
		
		// Taken at construction, whereas begin() later sets startTime and startTimestamp.
		this.schedulingTime = System.currentTimeMillis();
	}
	
	
	
	// ---- GETTERS ----
	
	@NotNull
	public static ObjectIterable<AbstractTxn<?>> getAllTransactions() {
		synchronized (threadTxns) {
			// Copies the values under the lock so callers can iterate while other threads register
			// or deregister.
			return WList.ofAll(threadTxns.values());
		}
	}
	
	
	
	@Nullable
	public static AbstractTxn<?> getTxnIfPresent(@NotNull final Thread thread) {
		return threadTxns.getOrNull(thread);
	}
	
	
	
	public static boolean containsTransaction() {
		return threadTxns.containsKey(Thread.currentThread());
	}
	
	
	
	@NotNull
	public static AbstractTxn<?> current() {
		// Throws ClassCastException if the current Txn is not an AbstractTxn.
		return (AbstractTxn<?>)Txn.current();
	}
	
	
	
	@Override
	public final void registerToThread() {
		Txn.super.registerToThread();
		
		final Thread thread = Thread.currentThread();
		
		synchronized (threadTxns) {
			threadTxns.inject(thread, this);
		}
	}
	
	
	
	@Override
	public final void deRegisterFromThread() {
		Txn.super.deRegisterFromThread();
		
		final Thread thread = Thread.currentThread();
		
		synchronized (threadTxns) {
			// Removes the entry for the calling thread, so it must run on the thread that
			// registered.
			threadTxns.extract(thread);
		}
	}
	
	
	
	@NotNull
	public final String getName() {
		return name;
	}
	
	
	
	@Override
	public final long identifier() {
		return txnId;
	}
	
	
	
	@NotNull
	public abstract TransactionType type();
	
	
	
	public final boolean isChannelTransaction() {
		return channelTransaction;
	}
	
	
	
	public final boolean isNestingAllowed() {
		return nestingAllowed;
	}
	
	
	// ---- METHODS ----
	
	public final void cancelTransaction(@NotNull final String reason, final boolean cancelDependents) {
		// The interrupt-and-log step runs on the first cancel, and again on every later call while
		// committing. For example, a call when already canceled and not committing goes straight
		// to the dependents.
		if (!canceled.get() || committing) {
			synchronized (threadTxns) {
				// Interrupts every thread registered to this transaction, including sub-task
				// threads attached through doAttach, so blocked calls in them wake up.
				threadTxns
					.filter(entry -> entry.value().equals(this))
					.forEach(entry -> entry.key().interrupt());
			}
			
			objectbase.LOGGER.info(reason);
			
			canceled.set(true);
		}
		
		if (cancelDependents) {
			// The list starts with this transaction itself, so this method calls itself again with
			// cancelDependents false. A RuntimeException from one dependent is swallowed so the
			// rest are still canceled.
			for (AbstractTxn<?> txn : getAllDependentTransactions()) {
				try {
					if (txn != null) {
						txn.cancelTransaction(reason, false);
					}
				} catch (RuntimeException e) {}
			}
		}
	}
	
	
	
	@Override
	public final String toString() {
		return "TXN (" + getClass().getSimpleName() + ") # " + txnId + "("
			+ name + ") ";
	}
	
	
	
	public abstract boolean isNewObject(@NotNull Objectbased object);
	
	
	
	@NotNull
	public abstract Revision getRevision();
	
	
	
	@Override
	public final long getCurrentRevisionID() {
		return getRevision().getRevisionID();
	}
	
	
	
	public final boolean running() {
		return txnState == TxnState.RUNNING;
	}
	
	
	
	@Override
	public final void abort() throws ObjectbaseException {
		Checks.checkState(
			txnState == TxnState.RUNNING,
			"Can only abort() transactions in state RUNNING!");
		Checks.checkState(
			!inSubTask.get(),
			"Can only abort() transactions from primary thread, not from sub-tasks");
		
		// Cancels and clears the whole dependent tree and ends this transaction.
		clearTransactionState();
	}
	
	
	
	@Override
	@NotNull
	public final AbstractObjectbase objectbase() {
		return objectbase;
	}
	
	
	
	@NotNull
	public final Revision getBaseRevision() {
		// Null until begin() has run.
		return baseRevision;
	}
	
	
	
	@NotNull
	public final AbstractTxn<?> getMasterTransaction() {
		if (parentTxn == null) {
			return this;
		}
		
		return parentTxn.getMasterTransaction();
	}
	
	
	
	public final boolean isMasterTransaction() {
		return parentTxn == null;
	}
	
	
	
	@NotNull
	public final List<AbstractTxn<?>> getAllDependentTransactions() {
		// Preorder: this transaction first, then each child's subtree. A master M with children A
		// (which has child B) and C gives [M, A, B, C].
		final List<AbstractTxn<?>> allDependents = new ArrayList<>();
		allDependents.add(this);
		synchronized (dependentTxns) {
			for (final AbstractTxn<?> dep : dependentTxns) {
				allDependents.addAll(dep.getAllDependentTransactions());
			}
		}
		
		return allDependents;
	}
	
	
	
	@Override
	public final void checkCanceled() {
		// a sub-task running while the transaction commits counts as canceled
		if ((canceled.get() && !committing) || (committing && inSubTask.get())) {
			Thread.interrupted();
			throw new TxnCanceledException("txn '" + name + "' canceled");
		} else if (parentTxn != null) {
			// A cancel anywhere up the parent chain reaches this transaction.
			parentTxn.checkCanceled();
		}
	}
	
	
	
	public boolean isLockedByOtherOwner(@NotNull final Lockable lockable) {
		// True whenever the lock manager reports a non-null owner; the owner is not compared with
		// this transaction.
		return objectbase.lockManager().getLockOwner(lockable) != null;
	}
	
	
	
	@Override
	public final void attachToCurrentThread() {
		Checks.checkState(
			txnState == TxnState.SUSPENDED,
			"Can only attachToCurrentThread() transactions in state SUSPENDED!");
		Checks.checkState(
			!inSubTask.get(),
			"Cannot attachToCurrentThread() transactions from a sub-tasks");
		
		// doAttach(false) cancels a pending timeout timer and switches SUSPENDED back to RUNNING.
		doAttach(false);
	}
	
	
	
	@Override
	public final void detachFromCurrentThread(final long timeoutMillis) {
		Checks.checkState(
			txnState == TxnState.RUNNING,
			"Can only detachFromCurrentThread() transactions in state RUNNING!");
		Checks.checkState(
			!inSubTask.get(),
			"Can only detachFromCurrentThread() transactions from primary thread, not from sub-tasks");
		
		// A positive timeout starts a timer that aborts the transaction unless it is reattached in
		// time.
		detachWithTimeout(timeoutMillis);
		txnState = TxnState.SUSPENDED;
	}
	
	
	
	void begin() {
		checkCanceled();
		
		// Holding the objectbase monitor makes the shutdown checks, base revision choice and write
		// pause one step with respect to other begin() calls on the same objectbase.
		synchronized (objectbase) {
			if (objectbase.isShuttingDown()) {
				throw new TxnCanceledException("txn '" + name + "' canceled, due to database shutting down");
			}
			
			if (objectbase.isNotLoaded()) {
				throw new TxnCanceledException("txn '" + name + "' canceled, due to database already being shut down");
			}
			
			// Reads the ancestors' nested maps, so it must run before this transaction sets
			// RUNNING and registers anywhere.
			baseRevision = resolveBaseRevision();
			assert baseRevision != null;
			
			txnState = TxnState.RUNNING;
			
			if (writeLock != null) {
				objectbase.pauseWriteTransactions(writeLock);
			}
			
			// nanoTime serves for measuring durations, and currentTimeMillis gives wall-clock
			// time.
			startTimestamp = System.nanoTime();
			startTime = System.currentTimeMillis();
		}
		
		doAttach(false);
	}
	
	
	
	public final long getStartTimestamp() {
		return startTimestamp;
	}
	
	
	
	public final long getStartTime() {
		return startTime;
	}
	
	
	
	public final long getSchedulingTime() {
		return schedulingTime;
	}
	
	
	
	@Override
	@NotNull
	public final TxnState getTxnState() {
		return txnState;
	}
	
	
	
	@Override
	public final void commit()
			throws ObjectbaseException, InterruptedException {
			
		Checks.checkState(
			txnState == TxnState.RUNNING,
			"Can only commit() transactions in state RUNNING!");
		Checks.checkState(
			!inSubTask.get(),
			"Can only commit() transactions from primary thread, not from sub-tasks");
			
		// If doCommit fails before endTransaction, the state is still RUNNING and the finally
		// block aborts. Once endTransaction has set DONE, a failure in finishCommit is left alone.
		// Abort errors are logged so they don't replace the original exception.
		try {
			doCommit();
			finishCommit(true);
		} finally {
			if (txnState == TxnState.RUNNING) {
				try {
					abort();
				} catch (final RuntimeException | ObjectbaseException e) {
					objectbase.LOGGER.error("double fault in commit(): ", e);
				}
			}
		}
	}
	
	
	
	@NotNull
	public final RSet<AbstractTxn<?>> getNestedWriteTransactions() {
		synchronized (txnByObjectbase) {
			return WSet.ofAll(
				txnByObjectbase
					.values()
					.filter(txn -> txn instanceof WriteTxnImpl<?>));
		}
	}
	
	
	
	public abstract void deRegisterChange(
		@NotNull Objectbased modifiedElement);

	public abstract void checkLockAndRegisterChange(
		@NotNull Objectbased element,
		boolean notifyListeners);
	
	
	final void clearTransactionState() throws ObjectbaseException {
		final WSet<AbstractTxn<?>> dependents = WSet.ofAll(
			JdkCollectionBridge.asYdkObjectIterable(getAllDependentTransactions()));
		
		// cancelSlave skips this transaction and blocks until each other unfinished dependent
		// stops running.
		dependents.forEach(this::cancelSlave);
		
		// A failing clearChanges is logged, and the remaining transactions are still cleared.
		for (final AbstractTxn<?> txn : dependents.present(this)) {
			try {
				txn.clearChanges();
			} catch (final RuntimeException e) {
				objectbase.LOGGER.error("clearChanges() ended with an exception", e);
			}
		}
		
		synchronized (txnByObjectbase) {
			txnByObjectbase.clear();
		}
		
		// endTransaction requires RUNNING and sets DONE; only the master then resumes paused write
		// transactions.
		endTransaction();
		if (isMasterTransaction()) {
			objectbase.continueWriteTransactions(this);
		}
	}
	
	
	
	abstract void clearChanges();
	
	
	
	final void setTxnState(@NotNull final TxnState txnState) {
		this.txnState = txnState;
	}
	
	
	
	// ---- ABSTRACT METHODS ----
	
	protected abstract void acquireDataLockForExecution();
	protected abstract void releaseDataLockForExecution();
	
	protected abstract void pushLocalObjectChangeEvents();
	
	final void doCommit()
			throws ObjectbaseException {
			
		assert txnState == TxnState.RUNNING :
			"Can only commit Transactions in state RUNNING!";
			
		checkCanceled();
		// Set after checkCanceled, so an earlier cancel still throws; from here on, a cancel no
		// longer stops the primary thread.
		committing = true;
		
		try {
			final CommitEvent event = preCommit();
			assert event != null;
			
			pendingCommitEvent = event;
		} catch (final StackOverflowError e) {
			// StackOverflowError and IOException from preCommit are both rethrown as
			// ObjectbaseException for this objectbase.
			throw new ObjectbaseException(
				"Stack overflow while committing data", objectbase, e);
		} catch (final IOException e) {
			throw new ObjectbaseException(
				"error while committing data", objectbase, e);
		}
		
		// Merging must precede endTransaction, because a master's merge sets the current revision
		// of each nested write transaction while the tree is still running.
		mergeIntoParent();
		endTransaction();
		
		if (isMasterTransaction()) {
			objectbase.continueWriteTransactions(this);
		}
	}
	
	
	
	final void registerWithObjectbase() {
		synchronized (txnByObjectbase) {
			putNestedTxn(txnByObjectbase, objectbase, this);
		}
	}
	
	
	
	protected abstract void setCurrentRevision();
	
	final void finishCommit(final boolean committed)
			throws ObjectbaseException, InterruptedException {
			
		if (isMasterTransaction()) {
			// Only the master notifies, covering its whole tree in preorder, so nested
			// transactions are notified when the master commits.
			for (final AbstractTxn<?> txn : getAllDependentTransactions()) {
				txn.notifyCommitted();
			}
		}
		
		// Garbage collection runs only after a successful commit and never in slave mode.
		if (committed && !objectbase.isSlaveMode()) {
			objectbase.runOIDGarbageCollectionIfAppropriate();
		}
	}
	
	
	
	@NotNull
	protected abstract CommitEvent preCommit()
		throws IOException;
	
	void doAttach(final boolean detachPending) {
		Checks.checkState(
			txnState != TxnState.DONE,
			"Can't attach finished transaction '%s'!",
			this);
		Checks.checkState(
			!detachPending || txnState != TxnState.SUSPENDED,
			"Can't attach sub-task while primary task is suspended, transaction '%s'!",
			this);
		
		registerToThread();
		acquireDataLockForExecution();
		
		// An attach with detachPending true leaves any running timeout timer in place.
		if (!detachPending) {
			synchronized (this) {
				if (timeoutTimer != null) {
					timeoutTimer.cancel();
					timeoutTimer = null;
				}
			}
		}
		
		// Only SUSPENDED is switched; begin() has already set RUNNING before attaching.
		if (txnState == TxnState.SUSPENDED) {
			txnState = TxnState.RUNNING;
		}
	}



	void detach() {
		detachWithTimeout(0);
	}



	private void addChildTxn(@NotNull final AbstractTxn<?> childTxn) {
		Checks.checkState(
			txnState == TxnState.RUNNING,
			"Can only add child transactions in state RUNNING. Was %s",
			txnState);

		dependentTxns.add(childTxn);
	}



	private void checkNoParallelWrite(@NotNull final AbstractObjectbase objectbase)
			throws ObjectbaseException {

		// Walks the master's whole tree. The new transaction is not yet part of it, so it cannot
		// match itself.
		for (final AbstractTxn<?> txn : getAllDependentTransactions()) {
			if (txn instanceof WriteTxnImpl<?>) {
				if (txn.objectbase.equals(objectbase)) {
					throw new ObjectbaseException(
						"Can't execute parallel write transactions on same Objectbase",
						txn.objectbase);
				}
			}
		}
	}



	private void detachWithTimeout(final long timeoutMillis) {
		// Releases the data lock before deregistering, the reverse of the order in doAttach.
		releaseDataLockForExecution();
		deRegisterFromThread();
		
		// A zero or negative timeout, as detach() passes, starts no timer.
		if (timeoutMillis > 0) {
			synchronized (this) {
				assert timeoutTimer == null;
				
				// A daemon timer thread does not keep the JVM alive.
				timeoutTimer = new Timer(true);
				timeoutTimer.schedule(
					new TimeoutTask(timeoutMillis),
					timeoutMillis);
			}
		}
	}
	
	
	
	private final @EnhancedBySuperJava class TimeoutTask extends TimerTask {
		private final long timeoutMillis;
		
		private TimeoutTask(final long timeoutMillis) {
			this.timeoutMillis = timeoutMillis;
		}
		
		@Override
		public void run() {
			// Runs on the timer thread. Attaching first cancels the timer and restores RUNNING, so
			// abort() passes its state check from this thread.
			doAttach(false);
			
			cancelTransaction(
				"Transaction '"
					+ AbstractTxn.this
					+ "' got canceled because it was not reattached after forced timeout of "
					+ timeoutMillis + "ms.",
				true);
			
			try {
				abort();
			} catch (final ObjectbaseException e) {
				objectbase.LOGGER.fatal(
					"could not abort " + AbstractTxn.this +
						" after forced timeout",
					e);
			}
		}
	}
	
	
	
	synchronized void notifyCommitted()
			throws ObjectbaseException, InterruptedException {
			
		if (notifiesCommitListeners) {
			// Reading and clearing inside this synchronized method delivers the event at most
			// once.
			final CommitEvent event = pendingCommitEvent;
			pendingCommitEvent = null;
			
			if (event != null) {
				objectbase.notifyCommitListeners(event, this instanceof WriteTxnImpl<?>);
			}
		} else {
			clearCommitEvent();
		}
		
		// Runs whether or not listeners were notified.
		pushLocalObjectChangeEvents();
	}



	final synchronized void clearCommitEvent() {
		pendingCommitEvent = null;
	}



	private void mergeIntoParent() {
		synchronized (txnByObjectbase) {
			// A nested transaction copies its entries into the parent's map, taking its own lock
			// before the parent's. The master instead sets the current revision of each write
			// transaction it holds.
			if (!isMasterTransaction()) {
				synchronized (parentTxn.txnByObjectbase) {
					txnByObjectbase
						.forEach(
							entry -> putNestedTxn(
								parentTxn.txnByObjectbase,
								entry.key(),
								entry.value()));
				}
			}
			
			else {
				txnByObjectbase.forEach(entry -> {
					final AbstractTxn<?> txn = entry.value();
					
					if (txn instanceof WriteTxnImpl<?>) {
						txn.setCurrentRevision();
					}
				});
			}
		}
	}



	private static void putNestedTxn(
			@NotNull final WMap<AbstractObjectbase, AbstractTxn<?>> map,
			@NotNull final AbstractObjectbase objectbase,
			@NotNull final AbstractTxn<?> txn) {
		
		// The first entry for an objectbase is inserted, and a write transaction replaces an
		// existing read one. A read transaction arriving where an entry already exists leaves the
		// map unchanged.
		final AbstractTxn<?> oldTxn = map.getOrNull(objectbase);
		
		if (oldTxn == null) {
			map.inject(objectbase, txn);
		} else {
			if (txn instanceof WriteTxnImpl<?>) {
				assert oldTxn instanceof ReadTxnImpl;
				map.force(objectbase, txn);
			} else {
				assert oldTxn.getRevision() == txn.getRevision();
			}
		}
	}



	private void endTransaction()
			throws ObjectbaseException {
			
		try {
			// Detaches first, so the data lock is released and the thread deregistered even if the
			// state check then fails. Any error is logged and rethrown.
			detach();
			
			Checks.checkState(
				txnState == TxnState.RUNNING,
				"Only running transactions can call end()!");
				
			txnState = TxnState.DONE;
			
			objectbase.removeTransaction(this);
		} catch (final ObjectbaseException | RuntimeException e) {
			objectbase.LOGGER.error("Throwing exception from doEndTxn(): ", e);
			
			throw e;
		}
	}



	private void cancelSlave(@NotNull final AbstractTxn<?> slave) {
		if (slave.equals(AbstractTxn.this)) {
			return;
		}
		
		if (slave.txnState != TxnState.DONE) {
			slave.cancelTransaction("slave transaction " + slave +
				" canceled from master transaction " + AbstractTxn.this, false);
				
			// Repeats the cancel, pausing through ThreadUtil.sleepAndReInterrupt(100L) between
			// tries, until the slave is no longer RUNNING.
			while (slave.running()) {
				ThreadUtil.sleepAndReInterrupt(100L);
				slave.cancelTransaction(
					"slave transaction " + slave +
						" canceled from master transaction " + AbstractTxn.this,
					false);
			}
		}
	}



	@NotNull
	private Revision resolveBaseRevision() {
		// Walks ancestors from the nearest one up. Each ancestor's nested map is checked first,
		// then whether the ancestor itself uses this objectbase. For example, a parent on Y under
		// a grandparent on X, with this transaction on X: the parent yields nothing, so the
		// grandparent's revision is used.
		if (parentTxn != null) {
			for (AbstractTxn<?> parent = parentTxn;
					parent != null;
					parent = parent.parentTxn) {
					
				synchronized (parent.txnByObjectbase) {
					final AbstractTxn<?> txn = parent.txnByObjectbase.getOrNull(objectbase);
					
					if (txn != null) {
						assert txn instanceof ReadTxnImpl
							|| this instanceof ReadTxnImpl;
							
						return txn.getRevision();
					}
				}
				
				if (parent.objectbase == objectbase) {
					assert parent instanceof ReadTxnImpl
						|| this instanceof ReadTxnImpl;
						
					return parent.getRevision();
				}
			}
		}
		
		// Reached by top-level transactions and by nested ones with no ancestor on this
		// objectbase.
		return objectbase.getCurrentRevision();
	}
}
