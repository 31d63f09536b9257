/*
 * Feeds an empty, idle Objectbase from a replication stream and keeps it in slave mode until the
 * stream ends. createReadChannel starts slave mode, which sets the admin state to SLAVE and
 * creates a load context, then starts an AsyncReadChannel daemon thread. That thread reads a
 * header, then a snapshot of roots with optional binding fixups, then commit events that apply()
 * writes in strict revision order, and finally assigns identifiers to legacy objects and
 * initializes transients. The manager and its thread share the volatile loadContext and channel
 * fields. The thread's stopRequested flag makes sure slave mode is left only once, whichever path
 * ends the transfer.
 */
package com.calnolio.objectbase._internal;

import com.calnolio.base.collection.list.WList;
import com.calnolio.base.collection.solo.RSolo;
import com.calnolio.base.misc.Uuid;
import com.calnolio.base.scotty.BeamableObject;
import com.calnolio.base.scotty.SafeMaterializer;
import com.calnolio.base.scotty.underthehood.objectbase.ObjectbaseTrojan;
import com.calnolio.base.scotty.underthehood.objectbase.Objectbased;
import com.calnolio.base.scotty.underthehood.objectbase.ObjectbasedBindingManager;
import com.calnolio.base.scotty.underthehood.objectbase.ObjectbasedSolo;
import com.calnolio.base.scotty.underthehood.objectbase.Txn;
import com.calnolio.base.sugar.Checks;
import com.calnolio.base.sugar.ShouldNeverHappenException;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.base.time.InstantInMillis;
import com.calnolio.base.time.LocalDateTimeInMillis;
import com.calnolio.objectbase.DatabaseChannel;
import com.calnolio.objectbase.DatabaseReadChannel;
import com.calnolio.objectbase.Objectbase;
import com.calnolio.objectbase.ObjectbaseAccessException;
import com.calnolio.objectbase.ObjectbaseException;
import com.calnolio.objectbase.ObjectbaseStates;
import com.calnolio.objectbase.ObjectbaseTimeoutException;
import com.calnolio.objectbase.ReadChannelOptions;
import com.calnolio.objectbase._changes.ChangeElement;
import com.calnolio.objectbase._changes.CommitMaterializerReferenceHandler;
import com.calnolio.objectbase._changes.DatabaseLoadContext;
import com.calnolio.objectbase._changes.WSoloChangeManager;
import com.calnolio.objectbase.txn.ObjectbaseAction;
import com.calnolio.objectbase.txn._internal.CommitEvent;
import com.calnolio.objectbase.txn._internal.WriteTxnImpl;

import java.io.IOException;
import java.nio.channels.ClosedByInterruptException;
import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds at most one read channel at a time, and the load context that incoming data is
 * materialized into.
 */
@EnhancedBySuperJava
public final class IncomingDatabaseChannelManager {

	@NotNull
	private final AbstractObjectbase objectbase;
	/**
	 * Null outside slave mode; set by startSlaveMode, replaced by openLoadContext after the
	 * snapshot, and cleared by stopSlaveMode, so apply() and the transfer steps require it to be
	 * non-null.
	 */
	@Nullable
	private volatile DatabaseLoadContext loadContext;
	/**
	 * The running read thread; null before createReadChannel and again after closeChannel or the
	 * channel's own close.
	 */
	private volatile AsyncReadChannel channel;
	/**
	 * finishLoading throws once the cycle counter exceeds this, so cycles 0 to 100 are allowed,
	 * 101 passes in all, and a 102nd pass fails.
	 */
	private static final int MAX_LEGACY_CYCLES = 100;

	/**
	 * No channel or load context exists until createReadChannel is called.
	 */
	IncomingDatabaseChannelManager(@NotNull AbstractObjectbase objectbase) {
		this.objectbase = objectbase;
		this.loadContext = null;
		this.channel = null;
	}

	/**
	 * Applies one replicated commit: it requires slave mode and a non-EOF event, and either hands
	 * a renaming instruction to the Objectbase or applies every change element inside one write
	 * transaction. isTxn selects executeWrite over executeReplicatedWrite. Access and timeout
	 * failures are rethrown as ObjectbaseException, with a separate message when a
	 * StackOverflowError is among the causes.
	 */
	public void apply(@NotNull CommitEvent ce, boolean isTxn) throws InterruptedException, ObjectbaseException {
		try {
			Checks.checkState(this.objectbase.isSlaveMode() , "Not in SLAVE mode");
			assert !ce.eof;

			final int maxLnID = ce.maxLnID;
			// Captured once, so the action runs against this context even if the field is replaced
			// while it executes.
			final DatabaseLoadContext originalLoadContext = Objects.requireNonNull(this.loadContext);
			if(ce.renamingInstruction != null) {
				this.objectbase.applyRenamingInstruction(originalLoadContext, ce);
			} else {
				ObjectbaseAction action = () -> {
					// The context is grown to the pre-announced highest identifier before any
					// element is applied, so every owner identifier that passes the check below
					// has a slot.
					originalLoadContext.ensureCapacity(maxLnID);
					WriteTxnImpl actualTxn = WriteTxnImpl.currentWriteTxn();
					// The transaction's identifier counter is moved to the sender's maximum, and
					// new identifiers are blocked, so objects keep the identifiers from the
					// stream.
					actualTxn.adjustLnIDForReplication(maxLnID);
					actualTxn.blockOIDChanges();
					final CommitMaterializerReferenceHandler ncmrh = new CommitMaterializerReferenceHandler(originalLoadContext, actualTxn, objectbase.isViewerMode());
					for(ChangeElement c : ce.changeElements) {
						// With maxLnID = 200, an element owned by identifier 200 is applied while
						// one owned by 201 stops the whole commit as corrupt.
						Checks.checkState(c.getOwnerLnID() <= maxLnID, "Change data refers to an object identifier outside of the range of pre-announced identifiers. Incoming data appears to be corrupt: %s", channelDebugInfo());
						c.apply(objectbase, originalLoadContext, ncmrh, actualTxn);
					}
				};
				if (isTxn) {
					this.objectbase.executeWrite("apply commit event " + ce.transactionId + " from Objectbase " + ce.objectbaseId, null, true, action);
				} else {
					this.objectbase.executeReplicatedWrite("apply commit event " + ce.transactionId + " from Objectbase " + ce.objectbaseId, action, true);
				}
			}
		} catch (ObjectbaseAccessException | ObjectbaseTimeoutException exc) {
			// Stack overflows are reported separately because deep object graphs can exhaust the
			// stack while changes are applied.
			if (ExceptionCauses.hasCauseOfType(exc, StackOverflowError.class)) {
				throw new ObjectbaseException("Stack overflow while applying commit event to " + this.objectbase.uuid() + " : " + this.channelDebugInfo(), this.objectbase, exc);
			}
			throw new ObjectbaseException("Can't apply commit event to " + this.objectbase.uuid() + " : " + this.channelDebugInfo(), this.objectbase, exc);
		}
	}

	@NotNull
	DatabaseReadChannel createReadChannel(@NotNull SnapshotReader reader, @NotNull final ReadChannelOptions options, boolean collectLegacy, boolean isTxn) throws ObjectbaseException {
		assert hasNoRoots(this.objectbase) : "only call on empty Objectbases without roots";
		assert isWriteInactive(this.objectbase) : "only call on idle Objectbases";

		this.channel = new AsyncReadChannel(reader, options, collectLegacy, isTxn);
		this.startSlaveMode();

		reader.referenceHandler().setLoadContext(Objects.requireNonNull(this.loadContext));

		this.channel.start();
		return this.channel;
	}

	/**
	 * Fails unless the admin state is IDLE, so slave mode cannot be entered twice without
	 * stopSlaveMode in between.
	 */
	void startSlaveMode() throws ObjectbaseException {
		Checks.checkState(this.objectbase.currentAdminState() == ObjectbaseStates.AdminState.IDLE, "Slave mode can only be enabled in state IDLE");
		this.objectbase.setAdminState(ObjectbaseStates.AdminState.SLAVE);
		this.loadContext = this.objectbase.createLoadContext(null, true);
	}

	/**
	 * Does not check the current state; callers reach it through markChannelFinished, which guards
	 * against running it twice.
	 */
	void stopSlaveMode() {
		this.objectbase.setAdminState(ObjectbaseStates.AdminState.IDLE);
		this.loadContext = null;
	}

	@Nullable
	DatabaseChannel getChannel() {
		return this.channel;
	}

	@NotNull
	private String channelDebugInfo() {
		return this.channel != null ? this.channel.reader.debugInfo() : "";
	}

	/**
	 * Does nothing when no channel is set; otherwise closes it and forgets it.
	 */
	void closeChannel(boolean force) {
		if (this.channel != null) {
			this.channel.close(force);
			this.channel = null;
		}
	}

	/**
	 * Runs its body only on the first call, setting stopRequested before leaving slave mode, so
	 * the normal end, transfer failures and close() can all call it. It reads the channel field,
	 * so a channel must be set when it runs.
	 */
	private void markChannelFinished() {
		if (!this.channel.stopRequested) {
			this.channel.stopRequested = true;
			this.stopSlaveMode();
		}
	}

	/**
	 * Reads the roots inside a read transaction; an access failure is rethrown with its cause as
	 * ObjectbaseException.
	 */
	private static boolean hasNoRoots(@NotNull AbstractObjectbase objectbase) throws ObjectbaseException {
		try {
			return objectbase.executeRead("verify for no roots", () -> objectbase.getRoots().isEmpty());
		} catch (ObjectbaseAccessException exp) {
			throw new ObjectbaseException("could not verify for empty roots", objectbase, exp.getCause());
		}
	}

	/**
	 * True for every running state except READ_AND_WRITE and WRITE_ONLY.
	 */
	private static boolean isWriteInactive(@NotNull AbstractObjectbase objectbase) {
		ObjectbaseStates.RunningState state = objectbase.getRunningState();
		return state != ObjectbaseStates.RunningState.READ_AND_WRITE && state != ObjectbaseStates.RunningState.WRITE_ONLY;
	}

	/**
	 * Daemon thread that does the whole transfer, and also serves as the parameter object that
	 * every listener receives.
	 */
	@EnhancedBySuperJava
	final class AsyncReadChannel extends Thread implements DatabaseReadChannel, DatabaseReadChannel.ChannelParameter {

		private final ReadChannelOptions options;
		private final SnapshotReader reader;
		/**
		 * Set by markChannelFinished; the read loops check it to stop early, and the interrupt
		 * handlers use it to tell a requested stop from a failure.
		 */
		private volatile boolean stopRequested;
		/**
		 * Set by receiveDatabase and read by readEvents for the source identifier and the snapshot
		 * revision.
		 */
		private ReplicationHeader header;
		private volatile boolean readError;
		@Nullable
		private volatile Throwable readErrorCause;
		private volatile boolean snapshotReceived;
		private volatile boolean readFinished;
		private volatile boolean eofReceived;
		/**
		 * The last non-EOF event read; it is set before the source and revision checks, so it can
		 * describe an event that was then rejected or skipped.
		 */
		private volatile CommitEvent lastEvent;
		private final boolean collectLegacy;
		private final boolean writeCommits;
		/**
		 * Filled by the load context only when collectLegacy is set; otherwise it stays empty and
		 * finishLoading skips its loop.
		 */
		private final WList<Objectbased> legacyObjects;

		private AsyncReadChannel(@NotNull SnapshotReader reader, @NotNull final ReadChannelOptions options, boolean collectLegacy, boolean isTxn) {
			// A daemon thread does not keep the JVM alive when the transfer hangs.
			this.setDaemon(true);
			this.options = options;
			this.snapshotReceived = false;
			this.readFinished = false;
			this.stopRequested = false;
			this.reader = reader;
			this.header = null;
			this.readError = false;
			this.readErrorCause = null;
			this.collectLegacy = collectLegacy;
			this.writeCommits = isTxn;
			this.legacyObjects = WList.of();
		}

		@Override
		@NotNull
		public String debugInfo() {
			return this.reader.debugInfo();
		}

		@Override
		public void run() {
			try {
				try (SnapshotReader reader = this.reader) {
					this.reader.limit(1000000000000L);
					this.receiveDatabase();
					if (!this.readError) {
						this.readEvents();
					}

					if (!this.readError) {
						this.finishLoading();
					}
				}
			} catch (Throwable ex) {
				this.recordReadError("AsynchronousIncomingDatabaseChannel.run() failed: " + this.debugInfo(), ex);
			} finally {
				IncomingDatabaseChannelManager.this.markChannelFinished();
			}

			this.readFinished = true;
			this.notifyEofReached();
		}

		@Override
		public boolean eofEventReceived() {
			// True only when the stream sent an explicit EOF event, not when it simply ran out of
			// data.
			return this.eofReceived;
		}

		@Override
		public long lastReadTransactionID() {
			// -1 before any event has been read.
			return lastEvent != null ? lastEvent.transactionId : -1L;
		}

		@Nullable
		@Override
		public String lastReadTransactionName() {
			return lastEvent != null ? lastEvent.txnName : null;
		}

		@Nullable
		@Override
		public LocalDateTimeInMillis lastReadTransactionTime() {
			// The event's millisecond time is turned into a local date-time only when an event
			// exists.
			return lastEvent != null ? InstantInMillis.of(lastEvent.time).toLocalDateTimeInMillis() : null;
		}

		/**
		 * Reads events until EOF, end of data, interrupt, a stop request or an error, and applies
		 * each one whose revision follows the current one.
		 */
		private void readEvents() {
			if (this.stopRequested) {
				return;
			}

			assert this.header != null;

			// Counted before each read, so the EOF log subtracts one: three events then EOF gives
			// a count of 4 and logs 3.
			long eventCount = 0L;
			// Starts at the snapshot's revision and is raised by one per applied event.
			long objectbaseRevision = this.header.lastChangeTime;

			try {
				while (!this.isInterrupted() && !this.stopRequested) {
					++eventCount;

					CommitEvent ce = this.readNextCommitEvent();
					// Null means the stream is closed, has no more data, or a corrupt event was
					// recovered from.
					if (ce == null) {
						AbstractObjectbase.LOGGER.info("No more events, aborting...");
						break;
					}

					if (ce.eof) {
						this.eofReceived = true;
						AbstractObjectbase.LOGGER.info("Received EOF indication on incoming database channel. " + (eventCount - 1L) + " events received, current revision is " + objectbaseRevision + ".");
						break;
					}

					this.lastEvent = ce;

					// Listeners see every read event, including ones later skipped or rejected
					// below.
					this.notifyCommitEventListeners();
					final Uuid sourceUuid = Objects.requireNonNull(ce.objectbaseId);
					// Every event must come from the Objectbase named in the header; any other
					// source ends the transfer with a read error.
					if (!sourceUuid.equals(this.header.uuid)) {
						this.recordReadError("Received replicated commit event with unexpected source Objectbase ID " + sourceUuid + ". Aborting: " + this.debugInfo(), null);
						break;
					}

					long eventRevision = ce.revisionId;

					// With snapshot revision R taken from the header, events up to R are skipped,
					// because the snapshot already holds them, and only R+1 is applied next. For
					// example, with R = 50: events 48 to 50 are skipped, 51 is applied, a second
					// 51 then stops the channel as a duplicate, and 53 stops it as missing 52.
					if (eventRevision <= this.header.lastChangeTime) {
						AbstractObjectbase.LOGGER.info("Skipping over commit event older than the database revision from the initial database transfer (" + eventRevision + "<" + (objectbaseRevision + 1L) + "). " + IncomingDatabaseChannelManager.this.objectbase);
					} else {
						if (eventRevision < objectbaseRevision + 1L) {
							this.recordReadError("Event with duplicate revision Id " + eventRevision + " received. Database channel is out of sync. Stopping.transfer (" + eventRevision + "<" + (objectbaseRevision + 1L) + "). " + IncomingDatabaseChannelManager.this.objectbase + " : " + this.debugInfo(), null);
							break;
						}

						if (eventRevision > objectbaseRevision + 1L) {
							this.recordReadError("Missing commit event for revision " + (objectbaseRevision + 1L) + ". Database channel is out of sync. Stopping: " + this.debugInfo(), null);
							break;
						}

						AbstractObjectbase.LOGGER.trace("Applying commit event #" + ce.transactionId + " to Objectbase " + IncomingDatabaseChannelManager.this.objectbase.uuid());
						// Raised before apply(), so if apply() throws, the error message already
						// shows the revision being applied.
						++objectbaseRevision;
						IncomingDatabaseChannelManager.this.apply(ce, this.writeCommits);
					}
				}
			} catch (ClosedByInterruptException exc) {
				if (!this.stopRequested) {
					this.recordReadError("Failed to apply() event number " + eventCount + " (ClosedByInterruptException), current revision is " + objectbaseRevision + ": " + this.debugInfo(), exc);
				}
			} catch (Exception exc) {
				this.recordReadError("Failed to apply() event number " + eventCount + " (" + exc.getClass().getSimpleName() + "), current revision is " + objectbaseRevision + ": " + this.debugInfo(), exc);
			}
		}

		@Nullable
		private CommitEvent readNextCommitEvent() throws IOException {
			try {
				return this.reader.read((SafeMaterializer sm) -> {
					if (!sm.isOpen()) {
						return null;
					} else if (!sm.available()) {
						return null;
					} else {
						return sm.materializeObjectGraph(CommitEvent.class);
					}
				});
			} catch (IOException exc) {
				if (this.options.failOnCorruptCommits()) {
					throw exc;
				}
				if (!this.options.corruptCommitEventListeners().isEmpty()) {
					this.notifyCorruptCommitEvent();
				} else {
					// The log names the last good transaction, or the snapshot if no event was
					// read yet.
					AbstractObjectbase.LOGGER.warn("Recovered corrupt Objectbase till " + (this.lastEvent != null ? "transaction #" + this.lastEvent.transactionId + " named '" + this.lastEvent.txnName + "' at " + this.lastEvent.time : "end of initial Objectbase") + ".");
				}
				return null;
			}
		}

		/**
		 * Reads the header, prepares the Objectbase for new roots, grows the load context to the
		 * header's highest identifier and optionally adopts the sender's UUID. It then loads all
		 * roots and any binding fixups in one internal write, with the load state moved from
		 * LOADING to LOADED.
		 */
		private void receiveDatabase() {
			// stays false only if the transfer ended neither normally nor by a stop request
			boolean completed = false;

			try {
				AbstractObjectbase.LOGGER.info("Start receiving incoming database channel data transfer.");
				if (this.stopRequested) {
					completed = true;
					return;
				}

				this.header = this.reader.read((sm) -> sm.materializeObjectGraph(ReplicationHeader.class));
				Objects.requireNonNull(this.header, "no header received");
				IncomingDatabaseChannelManager.this.objectbase.prepareForNewRoots(this.header.lastLNID, false, this.header.lastChangeTime - 1L);
				Objects.requireNonNull(IncomingDatabaseChannelManager.this.loadContext).ensureCapacity(this.header.lastLNID);
				AbstractObjectbase.LOGGER.info("Receiving from database Id " + this.header.uuid + ", initial revision " + this.header.lastChangeTime + ".");
				if (this.options.isCopyUUIDFromChannel()) {
					IncomingDatabaseChannelManager.this.objectbase.setId(this.header.uuid);
					AbstractObjectbase.LOGGER.info("Changed local database Id to " + this.header.uuid + " as requested.");
				}

				try {
					// LOADED is set only if the write succeeds; on failure the state stays
					// LOADING.
					IncomingDatabaseChannelManager.this.objectbase.setLoadState(ObjectbaseStates.LoadState.LOADING);
					IncomingDatabaseChannelManager.this.objectbase.executeInternalWrite("receive Objectbase " + IncomingDatabaseChannelManager.this.objectbase.uuid(), () -> {
						WriteTxnImpl<?> txn = (WriteTxnImpl<?>) Txn.current();
						// Identifier changes are blocked so that materialized objects keep the
						// identifiers from the stream.
						txn.blockOIDChanges();
						BeamableObjectbase bo = this.reader.read((sm) -> sm.materializeObjectGraph(BeamableObjectbase.class));

						Objects.requireNonNull(bo, "no Objectbase received");
						// Each root is added under its own key; a null root stops the transfer.
						bo.roots.forEach((entry) -> {
							Integer key = entry.key();
							BeamableObject root = entry.value();
							Checks.checkStateNotNull(root, "null root object found in BeamableObjectbase: %s", this.debugInfo());
							IncomingDatabaseChannelManager.this.objectbase.addRoot(key, root);
						});
						// Streams of version 0 carry no fixup block; any other version must send
						// it directly after the snapshot, because it is read next from the same
						// reader.
						if (this.header.versionOfDataStream != ReplicationHeader.VERSION_0) {
							this.applyBindingFixup(txn);
						}
					}, false);
					IncomingDatabaseChannelManager.this.objectbase.setLoadState(ObjectbaseStates.LoadState.LOADED);
				} finally {
					// The admin state is put back to SLAVE however the write ended.
					IncomingDatabaseChannelManager.this.objectbase.setAdminState(ObjectbaseStates.AdminState.SLAVE);
				}

				AbstractObjectbase.LOGGER.info("Successfully finished receiving incoming database channel data transfer, " + this.reader.getReadBytes() + " bytes processed.");
				// This replaces the slave-mode load context with a fresh one, which collects legacy
				// objects if collectLegacy is set. The reader is then switched to it for the commit
				// events.
				this.openLoadContext();
				// Set before the listeners are told, so getChannelState reports
				// SNAPSHOT_TRANSFER_FINISHED while they run.
				this.snapshotReceived = true;
				this.reader.referenceHandler().setLoadContext(Objects.requireNonNull(IncomingDatabaseChannelManager.this.loadContext));
				this.notifySnapshotTransferFinished();
				completed = true;
			} catch (ClosedByInterruptException exc) {
				// the interrupt that close() sends after its stop request ends the transfer as asked
				completed = this.stopRequested;
				if (!this.stopRequested) {
					this.recordReadError("Failed to receive database: " + this.debugInfo(), exc);
					IncomingDatabaseChannelManager.this.markChannelFinished();
				}
			} catch (Throwable ex) {
				this.recordReadError((ExceptionCauses.hasCauseOfType(ex, StackOverflowError.class) ? "Stack overflow while receiving database: " : "Failed to receive database: ") + this.debugInfo(), ex);
				IncomingDatabaseChannelManager.this.markChannelFinished();
			} finally {
				if (!completed) {
					if (!this.readError) {
						this.recordReadError("Failed to receive database (something went wrong): " + this.debugInfo(), null);
					}
					IncomingDatabaseChannelManager.this.markChannelFinished();
				}
			}
		}

		/**
		 * Re-creates solo bindings from the stream: each entry's owner and target are looked up by
		 * identifier in the load context, must exist, must differ, and the owner must be an
		 * ObjectbasedSolo. Any existing binding manager is unbound and cleared before a new one
		 * built from the target is installed.
		 */
		private void applyBindingFixup(WriteTxnImpl<?> actualTxn) throws IOException {
			BindingFixup fixup = Objects.requireNonNull(this.reader.read((sm) -> sm.materializeObjectGraph(BindingFixup.class)));
			DatabaseLoadContext context = Objects.requireNonNull(IncomingDatabaseChannelManager.this.loadContext);
			WSoloChangeManager wscm = IncomingDatabaseChannelManager.this.objectbase.soloChangeManager();
			Iterator<BindingFixup.OneBinding> iterator = fixup.fixupList.iterator();

			while(iterator.hasNext()) {
				BindingFixup.OneBinding binding = iterator.next();
				Object bound = context.getObject(binding.ownerId);
				Checks.checkStateNotNull(bound, "Attempt to restore binding for object with object identifier %s but couldn't find it!", binding.ownerId);
				Checks.checkState(bound instanceof ObjectbasedSolo, "Attempt to restore binding for object with object identifier %s, but object is of an unexpected class %s", binding.ownerId, bound.getClass());
				ObjectbasedSolo source = (ObjectbasedSolo)bound;
				// The target is cast before its null check; the cast does not fail on null, so the
				// check below still reports a missing target.
				RSolo target = (RSolo)context.getObject(binding.targetId);

				Checks.checkStateNotNull(target, "Attempt to restore binding pointing to object with object identifier %s but couldn't find it!", binding.targetId);
				Checks.checkState(target != source, "Attempt to restore binding of object with object identifier %s to itself!", binding.ownerId);

				ObjectbasedBindingManager bm = wscm.bindingManager(source, actualTxn);
				if (bm != null) {
					// The old binding is released before being replaced, so the owner is never
					// bound to two targets.
					bm._unbind();
				}

				wscm.bindingManager(source, actualTxn, null);
				wscm.bindingManager(source, actualTxn, source._createBindingManager(target));
			}
		}

		/**
		 * Clearing the list first keeps each load context's legacy objects separate; the inject
		 * callback is passed only when collectLegacy is set.
		 */
		private void openLoadContext() throws ObjectbaseException {
			this.legacyObjects.clear();
			IncomingDatabaseChannelManager.this.loadContext = IncomingDatabaseChannelManager.this.objectbase.createLoadContext(this.collectLegacy ? this.legacyObjects::inject : null, false);
		}

		/**
		 * Repeats until a pass finds no legacy objects: each pass gives a new identifier to every
		 * collected object that is not yet Objectbase-managed, in its own internal write, then
		 * opens a fresh context that may collect more. Afterwards all transients are initialized
		 * in a last write on the final context.
		 */
		private void finishLoading() throws ObjectbaseException, ObjectbaseTimeoutException, InterruptedException, ObjectbaseAccessException {
			this.openLoadContext();

			// The list can only be non-empty when collectLegacy passed the inject callback to the
			// context.
			for(int cycle = 0; !this.legacyObjects.isEmpty(); ++cycle) {
				assert this.collectLegacy;

				if (cycle > MAX_LEGACY_CYCLES) {
					throw new ShouldNeverHappenException("Too many cycles of detecting yet more new legacy objects");
				}

				IncomingDatabaseChannelManager.this.objectbase.executeInternalWrite("processLegacyList for Objectbase " + IncomingDatabaseChannelManager.this.objectbase.uuid(), () -> {
					AtomicInteger convertedCount = new AtomicInteger(0);
					WriteTxnImpl<?> txn = (WriteTxnImpl<?>) Txn.current();
					this.legacyObjects.forEach((o) -> {
						if (!o._isObjectbased()) {
							ObjectbaseTrojan._setOid(o, txn.newInstanceForLegacyCodeObjects());
							convertedCount.incrementAndGet();
						}

					});
					AbstractObjectbase.LOGGER.info("Assigned new object identifiers to " + convertedCount.get() + " objects created due to legacy code in " + IncomingDatabaseChannelManager.this.objectbase + ".");
				}, false);
				this.openLoadContext();
			}

			IncomingDatabaseChannelManager.this.objectbase.executeInternalWrite("initializeAllTransients for Objectbase " + IncomingDatabaseChannelManager.this.objectbase.uuid(), () -> Objects.requireNonNull(IncomingDatabaseChannelManager.this.loadContext).initializeAllTransients(), true);
		}

		/**
		 * A failing listener is logged and skipped, so the others are still notified and reading
		 * goes on.
		 */
		private void notifyCommitEventListeners() {
			Iterator<DatabaseReadChannel.CommitEventListener> iterator = this.options.commitEventListeners().iterator();

			while(iterator.hasNext()) {
				DatabaseReadChannel.CommitEventListener listener = iterator.next();

				try {
					listener.notify(this);
				} catch (Exception exc) {
					AbstractObjectbase.LOGGER.error("Failed to notify CommitEventListener '" + listener.getClass().getName() + "'.", exc);
				}
			}
		}

		private void notifySnapshotTransferFinished() {
			Iterator<DatabaseReadChannel.SnapshotTransferFinishedListener> iterator = this.options.snapshotTransferFinishedListeners().iterator();

			while(iterator.hasNext()) {
				DatabaseReadChannel.SnapshotTransferFinishedListener listener = iterator.next();

				try {
					listener.notify(this);
				} catch (Exception exc) {
					AbstractObjectbase.LOGGER.error("Failed to notify SnapshotTransferFinishedListener '" + listener.getClass().getName() + "'.", exc);
				}
			}
		}

		private void notifyCorruptCommitEvent() {
			// Listener exceptions are not caught here; they leave readNextCommitEvent and are
			// recorded by readEvents' catch.
			Iterator<DatabaseReadChannel.CorruptCommitEventListener> iterator = this.options.corruptCommitEventListeners().iterator();

			while(iterator.hasNext()) {
				DatabaseReadChannel.CorruptCommitEventListener listener = iterator.next();
				listener.notify(this);
			}

		}

		private void notifyReadError(@Nullable Throwable exc) {
			Iterator<DatabaseReadChannel.DatabaseReadErrorListener> iterator = this.options.databaseReadErrorListeners().iterator();

			while(iterator.hasNext()) {
				DatabaseReadChannel.DatabaseReadErrorListener listener = iterator.next();

				try {
					listener.notify(this, exc);
				} catch (Exception notifyExc) {
					AbstractObjectbase.LOGGER.error("Failed to notify DatabaseReadErrorListener '" + listener.getClass().getName() + "'.", notifyExc);
				}
			}

		}

		/**
		 * Unlike the other notifications, a failing EOF listener is recorded as a read error.
		 */
		private void notifyEofReached() {
			Iterator<DatabaseReadChannel.EofReachedListener> iterator = this.options.eofReachedListeners().iterator();

			while(iterator.hasNext()) {
				DatabaseReadChannel.EofReachedListener listener = iterator.next();

				try {
					listener.notify(this);
				} catch (Exception exc) {
					this.recordReadError("Failed to notify EofReachedListener + '" + listener.getClass().getName() + "'.", exc);
				}
			}

		}

		@Override
		@NotNull
		public Objectbase objectbase() {
			return IncomingDatabaseChannelManager.this.objectbase;
		}

		@Override
		public void close(boolean force) {
			if (Thread.currentThread() == this) {
				throw new ShouldNeverHappenException("close() called from the thread to be closed.");
			} else {
				IncomingDatabaseChannelManager.this.markChannelFinished();
				ThreadUtil.cancelThreadAndJoin(this, AbstractObjectbase.LOGGER, "Caught InterruptedException during close(): ");
				IncomingDatabaseChannelManager.this.channel = null;
			}
		}

		@Override
		public boolean isWriteChannel() {
			return false;
		}

		@Override
		@NotNull
		public DatabaseReadChannel.State getChannelState() {
			// Maps the flags to three states: finished reading gives EOF_REACHED, otherwise the
			// snapshot flag chooses between transfer finished and started.
			if (this.readFinished) {
				assert this.snapshotReceived;

				return DatabaseReadChannel.State.EOF_REACHED;
			} else {
				return this.snapshotReceived ? DatabaseReadChannel.State.SNAPSHOT_TRANSFER_FINISHED : DatabaseReadChannel.State.SNAPSHOT_TRANSFER_STARTED;
			}
		}

		@Override
		public boolean isReadError() {
			return this.readError;
		}

		@Nullable
		@Override
		public Throwable readErrorCauseOrNull() {
			return this.readErrorCause;
		}

		/**
		 * Logs the message with the cause when one is given, sets the error flag, stores the cause
		 * (null when none), and notifies the error listeners; a later call replaces an earlier
		 * cause.
		 */
		private void recordReadError(@NotNull String message, @Nullable Throwable exc) {
			if (exc != null) {
				AbstractObjectbase.LOGGER.error(message + " " + IncomingDatabaseChannelManager.this.objectbase + ": " + this.debugInfo(), exc);
			} else {
				AbstractObjectbase.LOGGER.error(message + " " + IncomingDatabaseChannelManager.this.objectbase + ": " + this.debugInfo());
			}

			this.readError = true;
			this.readErrorCause = exc;
			this.notifyReadError(exc);
		}

	}

}
