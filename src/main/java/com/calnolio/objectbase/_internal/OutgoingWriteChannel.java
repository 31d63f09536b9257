package com.calnolio.objectbase._internal;

import static com.calnolio.objectbase._internal.AbstractObjectbase.LOGGER;

import com.calnolio.base.collection.list.IListBuilder;
import com.calnolio.base.collection.solo.RSolo;
import com.calnolio.base.misc.Uuid;
import com.calnolio.base.scotty.underthehood.objectbase.ObjectbaseTrojan;
import com.calnolio.base.scotty.underthehood.objectbase.ObjectbasedBindingManager;
import com.calnolio.base.scotty.underthehood.objectbase.ObjectbasedSolo;
import com.calnolio.base.sugar.Checks;
import com.calnolio.base.sugar.ShouldNeverHappenException;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.objectbase.DatabaseWriteChannel;
import com.calnolio.objectbase.Objectbase;
import com.calnolio.objectbase.ObjectbaseAccessException;
import com.calnolio.objectbase.ObjectbaseException;
import com.calnolio.objectbase.WriteChannelOptions;
import com.calnolio.objectbase._changes.CommitListener;
import com.calnolio.objectbase._changes.WSoloChangeManager;
import com.calnolio.objectbase.txn._internal.AbstractTxn;
import com.calnolio.objectbase.txn._internal.CommitEvent;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implementation of an outgoing database channel. The channel is used to transfer an Objectbase from
 * this node to another node, and to transfer following commit events.
 * 
 * To minimize the influence on running transactions, the commit events are not immediately sent to
 * the receiving end, but are queued in a queue. A background thread takes the events from the queue
 * and transmits them. This allows transactions to continue while the initial snapshot is transferred.
 */
@EnhancedBySuperJava
final class OutgoingWriteChannel implements CommitListener, DatabaseWriteChannel {

  /** Maximum time to wait during shutdown            (600 seconds). */
  private static final long SHUTDOWN_TIMEOUT_NANOS   = 10l * 60 * 1000000000l;

  /** The maximum time to wait for a missing event (90 seconds). */
  private static final long ORDERING_TIMEOUT_SECONDS = 90;
  /**
   * 90 s in nanoseconds: 90 * 1000 * 1000000 = 90,000,000,000. The arithmetic is done in long
   * because ORDERING_TIMEOUT_SECONDS is a long.
   */
  private static final long ORDERING_TIMEOUT_NANOS   = ORDERING_TIMEOUT_SECONDS * 1000 * 1000000l;
  
  /** Ordered events to be written by the transfer thread; an EOF event ends the transfer. */
  private final BlockingQueue<CommitEvent> outgoingQueue; 
  
  /** An unbounded priority queue of received commit events to be re-ordered.  */        
  private final PriorityBlockingQueue<CommitEvent> unorderedEvents;

  /** The output stream onto which the database is snapshotted to.*/
  private final SnapshotWriter snapshotWriter;
  
  /** The time of the last event that was sent to the outgoing queue. */
  private long lastEventNanos;
  
  /** True once an event was sent to the outgoing queue; enables the timeout for missing events. */
  private boolean waitingForMissingEvent;

  /** True if a timeout waiting for a missing event was reported. */
  private boolean timeoutReported;

  /** The background thread that transmits the snapshot and events to the remote end. */
  private final TransferThread transferThread;

  private final WriteChannelOptions options;
  private final Uuid             objectbaseUuid;
  
  @NotNull private final AbstractObjectbase database;
  
  private final WriteChannelRegistry channelRegistry;
  
  private volatile boolean     writeError;
  @Nullable private volatile Throwable writeErrorCause;  // for diagnostics, is set together with writeError
  
  /** True once the snapshot transfer finished successfully. */
  private volatile boolean snapshotTransferFinished;
  
  /** The Objectbase's revision Id of the snapshot. */
  private volatile long snapshotRevision;
  
  /** The last revision Id that was sent through the outgoing queue. */
  private volatile long lastSentRevision;

  /** True if the write channel is closed. */
  private volatile boolean closed;

  /**
   * Opens a new outgoing database channel on the caller's thread, but does not perform any actual I/O.
   * The actual work is done on a background thread, so that client commits can be handled while the
   * Objectbase is transferred.
   * 
   * @param channelRegistry the registry responsible for this write channel
   * @param database the database for this channel
   * @param snapshotWriter the stream that is being used for writing
   * @param options options for this channel
   */
  OutgoingWriteChannel(@NotNull final WriteChannelRegistry channelRegistry, @NotNull final AbstractObjectbase database,
      @NotNull final SnapshotWriter snapshotWriter, @NotNull final WriteChannelOptions options) throws InterruptedException {
    this.channelRegistry = channelRegistry;
    this.options = options;

    // currently nothing has been sent
    snapshotTransferFinished = false;
    this.database = database;
    lastSentRevision  = -1;
    snapshotRevision  = -1;
    this.outgoingQueue = new LinkedBlockingQueue<CommitEvent>();
    this.unorderedEvents = new PriorityBlockingQueue<CommitEvent>();
    waitingForMissingEvent = false;
    timeoutReported = false;
    objectbaseUuid = this.database.uuid();
    closed = false;

    this.snapshotWriter = snapshotWriter;
    writeError = false;
    writeErrorCause = null;

    // Registered before the transfer thread starts, so no commit after the snapshot revision can
    // be missed. Events that arrive before the revision is known wait in unorderedEvents.
    database.addCommitListener(this); // starts receiving commit events
    
    this.transferThread = new TransferThread(snapshotWriter, options);
    this.transferThread.start();
    
    // await until the snapshot header was written, or waiting too long, or interrupted
    boolean started = transferThread.started.await(20*1000, TimeUnit.MILLISECONDS) && snapshotRevision >= 0;
    // The constructor succeeds only if the header was written and snapshotRevision was set within
    // the wait. Otherwise the caller gets an exception and has nothing to close, so the listener
    // is removed and the thread is asked to stop here.
    if (!started) {
      database.unregisterWriteChannel(this);
      transferThread.abort(false);
    }
    Checks.checkState(started, "Failed to start database transfer, internal error: %s", debugInfo());
  }

  /**
   * Called when a new event occurred in this Objectbase.
   * 
   * In the normal case, the event can be immediately sent to the out queue. However, if there is a missing event,
   * too low or too high revision IDs due to a race condition while transfer is started, then the event
   * might need to be re-ordered.
   * 
   * @param event the commit event
   * @param queueEvent if true, the commit event needs to be queued and re-ordered.
   */
  @Override
  public synchronized void handle(@NotNull final CommitEvent event, final boolean queueEvent) {
    // Queue the event if requested, then send all events that are now in order.
    if (!queueEvent || unorderedEvents.offer(event)) {
      // When queueEvent is false, the event itself is not stored. The call only retries moving
      // already queued events and checks the ordering timeout. Synchronized because
      // sendInOrderEvents updates the non-volatile timing fields.
      sendInOrderEvents();
    } else {
      throw new ShouldNeverHappenException("Queue is full, but is supposed to be unbounded");
    }
  }
  
  @Override
  public @NotNull String debugInfo() {
    return snapshotWriter.debugInfo();
  }

  @Override
  public void close(boolean sendQueuedEvents) {
    if (Thread.currentThread() == transferThread) {
      throw new ShouldNeverHappenException("close() called from the thread to be closed.");
    }
    
    // A second close() returns here. closed is only set after the thread has been joined.
    if (closed) return;

    database.unregisterWriteChannel(this);

    channelRegistry.removeChannel(options.channelId);

    // The EOF event is added only after in-order events have been moved, so those events precede
    // it in outgoingQueue.
    if (sendQueuedEvents) {
      // if there are snapshot transfer listeners, there is no point waiting here
      if (options.snapshotTransferFinishedListeners().isEmpty() && transferThread.isAlive()) {
        // wait until the snapshot has been transferred
        ThreadUtil.awaitAndReInterrupt(transferThread.finished, LOGGER, "shutdown(): ");
      }

      // After the snapshot is done, move whatever is now in order before the EOF marker is queued.
      // Synchronized like handle(), which may still run for an event committed before the
      // listener was removed.
      synchronized (this) {
        sendInOrderEvents();
      }
    }

    final int remainingEvents = unorderedEvents.size();
    if (remainingEvents > 0) {
      LOGGER.warn("There are still " + remainingEvents + " events in the unordered queue, the event for revision Id " + (lastSentRevision + 1)
          + " is missing. " + database);
    }
    
    LOGGER.info("Shutting down outgoing database channel for channel Id " + options.channelId);

    // Add EOF event to out queue. The thread will close the stream once the event is written.
    outgoingQueue.add(new CommitEvent(objectbaseUuid, true));
    // graceful = true lets the thread keep writing queued events for up to SHUTDOWN_TIMEOUT_NANOS.
    // false makes it stop at its next loop check and drop what is still queued.
    transferThread.abort(sendQueuedEvents); // ensure thread gets aborted
    ThreadUtil.joinAndReInterrupt(transferThread, LOGGER, "Caught InterruptedException while shutting down outgoing database channel for channel Id " + options.channelId);
    closed = true;
  }

  @Override
  public boolean isWriteChannel() {
    return true;
  }

  @Override
  public @NotNull State getChannelState() {
    if (snapshotTransferFinished) {
      return DatabaseWriteChannel.State.SNAPSHOT_TRANSFER_FINISHED;
    } else {
      return DatabaseWriteChannel.State.SNAPSHOT_TRANSFER_STARTED;
    }
  }

  @Override
  public boolean isWriteError() {
    return writeError;
  }
  
  @Override
  public @Nullable Throwable writeErrorCauseOrNull() {
    return writeErrorCause;
  }

  @Override
  public long getWrittenBytes() {
    return transferThread.snapshotWriterStream.getWrittenBytes();
  }

  @Override
  public @NotNull Objectbase objectbase() {
    return database;
  }

  /**
   * Takes all events that have a correct revision ID and sends them into the outgoing queue.
   * 
   * It is assumed that the first event has the revision ID right after the one the snapshot was taken at. An event
   * with a revision ID up to the snapshot's is already part of the snapshot and is dropped.
   * Events received before the snapshot revision ID was set stay queued until it is.
   */
  private void sendInOrderEvents() {
    // Until the snapshot revision is known, events stay in the priority queue and nothing is sent.
    if (snapshotRevision < 0) return;  // not yet available

    // The first expected event is snapshotRevision + 1. Example: snapshot at 100, so 99 and 100
    // are dropped, 101 is sent, and 103 waits for 102.
    if (lastSentRevision < 0) {
      // Last sent revision needs to be initialized to the snapshot revision (for further events).
      lastSentRevision = snapshotRevision;
    }

    // Both values survive the loop so the checks below can inspect the head event that stopped it.
    long revisionId;
    long nextRevisionId;
    // Events with revision IDs up to the snapshot revision are ignored.
    while (true) {
      // Remove events from unorderedEvents, which are ignored, and move new events to the outgoing queue.
      // They are removed by first peeking and then removing the event instance.

      final CommitEvent    event      = unorderedEvents.peek();
      
      if (event == null) {
        // queue is now empty
        return;
      }

      // The loop treats the queue head, by CommitEvent's natural order, as the lowest pending
      // revision. An out-of-order head ends the loop.
      revisionId = event.revisionId;
      nextRevisionId = lastSentRevision + 1;
      if (nextRevisionId == revisionId) {
        // In-order revision event.

        outgoingQueue.add(event);
        
        // Maybe some other revision Ids can now also be ordered
        final CommitEvent removed = unorderedEvents.remove(); // same event as peek() before
        assert removed == event;
        // The timeout clock restarts on every sent event, so it measures time without progress,
        // not time since the start.
        lastEventNanos = System.nanoTime();
        waitingForMissingEvent = true;
        timeoutReported = false;
        lastSentRevision = revisionId;
      } else if (revisionId > snapshotRevision) {
        // Event after the snapshot, but an earlier event is still missing.
        break;
      } else {
        // Event with smaller revision ID than snapshot, can safely be discarded.
        
        final CommitEvent removed = unorderedEvents.remove();
        assert removed == event;
      }
    }
    
    // The loop ended on a head above the snapshot that is not the next revision. Below the next
    // expected value it can only be a revision already sent. Example: lastSent 105, head 104.
    if (revisionId > snapshotRevision && revisionId < nextRevisionId) {
      // ERROR: It seems that a duplicate event has been received
      final String errmsg = "An event with a duplicate revision Id " + revisionId
        + " showed up in the outgoing database channel. Next expected revision Id should be " + nextRevisionId + ". "
        + database + ": " + debugInfo();
      LOGGER.error(errmsg);
      throw new ShouldNeverHappenException(errmsg);
    } else if (waitingForMissingEvent && lastEventNanos + ORDERING_TIMEOUT_NANOS < System.nanoTime()) {
      // A missing event has not shown up within the timeout; reported only once.
      final String errmsg =
        "Timeout ordering outgoing events. The event for revision Id " + (lastSentRevision + 1)
            + " is missing for "+ORDERING_TIMEOUT_SECONDS+" seconds. " + database + ": " + debugInfo();
      // Reported and thrown only once per stall. The flag is cleared at the next in-order event.
      if (!timeoutReported) {
        LOGGER.error(errmsg);
        timeoutReported = true;
        throw new IllegalStateException(errmsg);
      }
    }

    // Received event might be correct (not for snapshot), but it belongs to a later revision Id: do nothing.
  }

  /**
   * The actual separate thread for transmitting the database and writing events. Interrupting it or calling
   * abort() stops the current transmission.
   */
  @EnhancedBySuperJava
  private final class TransferThread extends Thread implements ChannelParameter {

    /** The stream that is being used for writing.*/
    private final SnapshotWriter snapshotWriterStream;
    private final WriteChannelOptions channelOptions;
    private final AtomicBoolean abortRequested;
    private final AtomicLong abortDeadlineNanos;

    private final CountDownLatch started;
    private final CountDownLatch finished;
    
    private TransferThread(@NotNull final SnapshotWriter snapshotWriter, @NotNull final WriteChannelOptions options) {
      this.abortRequested = new AtomicBoolean();
      this.abortDeadlineNanos = new AtomicLong();
      this.started = new CountDownLatch(1);
      this.finished = new CountDownLatch(1);
      this.snapshotWriterStream = snapshotWriter;
      this.channelOptions = options;
      abortDeadlineNanos.set(0);
      abortRequested.set(false);
      // Daemon, so a transfer in progress does not keep the JVM alive.
      setDaemon(true);
    }
    
    @Override
    public void run() {
      // try-with-resources closes the writer on every exit path, including the error paths below.
      try (final SnapshotWriter writing = snapshotWriterStream) {
        transferDatabase();
        transferEvents();
      }
      catch (final StackOverflowError err) {
        LOGGER.error("Stack overflow while transferring Objectbase: " + OutgoingWriteChannel.this.debugInfo(), err);
        writeError = true;
        writeErrorCause = err;
        
        // report error to listeners
        notifyWriteError(new ObjectbaseException("Stack overflow while transferring Objectbase", database, err));
        
        // Marks the thread as aborted with an immediate deadline. close() still joins it.
        abort(false);
      }
      catch (final IOException | ObjectbaseException | ObjectbaseAccessException | RuntimeException e) {
        LOGGER.error("Failed to transfer Objectbase: " + OutgoingWriteChannel.this.debugInfo(), e);
        writeError = true;
        writeErrorCause = e;

        // report error to listeners
        notifyWriteError(e);
        
        abort(false);
      }
      catch (final InterruptedException e) {
        LOGGER.error("Interrupted while transferring Objectbase: " + OutgoingWriteChannel.this.debugInfo());
        // Restores the interrupt flag. Unlike the other failures, this path sets no writeError and
        // notifies no listener.
        Thread.currentThread().interrupt();
      }
    }
    
    private void transferEvents() throws InterruptedException, IOException {
      long eventsSent = 0;

      long lastWriteNanos = 0;
      boolean hadWritten = false;
      boolean flushed = false;

      while (true) {
        // An interrupt seen here turns into a graceful abort. Queued events are still written
        // until the deadline.
        if (isInterrupted()) {
          abort(true);
        }

        // Limit delay of commit events written on the stream to the client.
        final long currentNanos = System.nanoTime();
        // Time left until the 5 s flush deadline. Example: last flush at t=0, now t=3 s, so wait 2
        // s. Before the first flush, the full 5 s.
        long waitTimeoutNanos = flushed ? lastWriteNanos + Constants.FLUSH_INTERVAL_FOR_OUTGOING_EVENTS_NANOS - currentNanos : Constants.FLUSH_INTERVAL_FOR_OUTGOING_EVENTS_NANOS;
        // flushed is false until the first flush, so the first written event is flushed on the
        // next pass without delay. Later writes are batched for up to 5 s.
        final boolean mustFlushNow = !flushed || waitTimeoutNanos < 0; // timeout for last write expired

        if (hadWritten && mustFlushNow) {
          snapshotWriterStream.flush();
          lastWriteNanos = currentNanos;
          hadWritten = false;
          // After successful flush, set timeout to recheck regularly.
          waitTimeoutNanos = Constants.FLUSH_INTERVAL_FOR_OUTGOING_EVENTS_NANOS;
          flushed = true;
        } else if (waitTimeoutNanos < 0) {
          waitTimeoutNanos = Constants.FLUSH_INTERVAL_FOR_OUTGOING_EVENTS_NANOS;
        }

        final CommitEvent event;
        // Aborted: never block. Stop at the deadline or when the queue is empty.
        if (abortRequested.get()) {
          // aborted: stop at the deadline, otherwise write the remaining events without waiting
          if (currentNanos >= abortDeadlineNanos.get()) {
            break;
          }
          event = outgoingQueue.poll();
          if (event == null) {
            break;
          }
        } else {
          // normal operation, wait for the next event with timeout
          event = outgoingQueue.poll(waitTimeoutNanos, TimeUnit.NANOSECONDS);
          if (event == null) {
            continue; // try loop again
          }
        }
        
        // The EOF event signals the end of the transfer.
        if (event.eof) {
          // The queued EOF only ends the loop. The EOF written to the stream below is sent on
          // every exit: EOF, deadline or empty queue.
          break;
        }
        
        snapshotWriterStream.write(trans -> trans.beamObjectGraph(event));
        eventsSent++;
        hadWritten = true;
      }
      
      final CommitEvent eofEvent = new CommitEvent(objectbaseUuid, true);
      snapshotWriterStream.write(trans -> trans.beamObjectGraph(eofEvent));
      // also flush EOF event
      snapshotWriterStream.flush();
      LOGGER.info("Flushed all " + eventsSent + " commit events and EOF indication for channel Id " +
          channelOptions.channelId + ". Closing channel.");
    }


    private void transferDatabase() throws ObjectbaseException, ObjectbaseAccessException {
      try {
        // The snapshot is taken inside one read transaction, so the revision and the beamed
        // contents match.
        database.executeRead("read Objectbase to be beamed " + objectbaseUuid, true, () -> {
          final AbstractTxn<?> txn = AbstractTxn.current();

          final long revisionId = txn.getRevision().getRevisionID();
          assert revisionId >= 0;
          // Must be set before started is counted down, because the constructor checks it right
          // after the latch.
          snapshotRevision = revisionId;  // is volatile
          
          final ReplicationHeader header = new ReplicationHeader(database.getLastLNID(), objectbaseUuid, revisionId, ReplicationHeader.VERSION_1);
          LOGGER.info("Starting outgoing database channel for channel Id " + channelOptions.channelId + " of database Id " + header.uuid + ", initial revision " + header.lastChangeTime);
          if (abortRequested.get()) {
            return;
          }

          snapshotWriterStream.write(trans -> trans.beamObjectGraph(header));
          // The constructor is released after the header only. The full database is written while
          // commits continue.
          started.countDown(); // header written, the constructor may continue
          if (abortRequested.get()) {
            return;
          }

          snapshotWriterStream.write(trans -> trans.beamObjectGraph(new BeamableObjectbase(database)));

          writeBindingsInSnapshot(txn);
          snapshotWriterStream.flush();
        });
        // On abort, listeners get a null cause and snapshotTransferFinished stays false.
        if (abortRequested.get()) {
          LOGGER.info("Aborting output to outgoing database channel for channel Id " + channelOptions.channelId +" as requested.");
          notifyWriteError(null);
          return;
        }

        LOGGER.info("Successfully finished output to outgoing database channel for channel Id " + channelOptions.channelId + ", " + snapshotWriterStream.getWrittenBytes() + " bytes processed.");
        snapshotTransferFinished = true;
        notifySnapshotFinished();
      } finally {
        // Counted down on success, abort and exception alike, so close() waiting on it does not
        // block forever.
        finished.countDown();
      }
    }

    private void writeBindingsInSnapshot(final AbstractTxn<?> txn) throws IOException {
      final Set<ObjectbasedSolo<?, ?>> solos = snapshotWriterStream.objectbasedSolos();
      final WSoloChangeManager soloChangeManager = database.soloChangeManager();
      final IListBuilder<BindingFixup.OneBinding> bindingBuilder = IListBuilder.of();
      solos.forEach(solo -> {
        // Only solos with a binding manager in this transaction get a binding fixup.
        ObjectbasedBindingManager<RSolo<?>, ?> bman = (ObjectbasedBindingManager<RSolo<?>, ?>) soloChangeManager.bindingManager(solo, txn);
        if (bman != null) {
          final RSolo<?> soloBinding = bman._binding();
          final int soloOid = ObjectbaseTrojan._getOid(solo);
          assert soloOid != 0;

          // Zero means the binding has no base singleton.
          int bindingOid = ReferenceUtil.getBaseSingletonOidOrZero(soloBinding);

          if (bindingOid == 0) {
            // no base singleton, use the binding's own oid
            bindingOid = ObjectbaseTrojan._getOid(soloBinding);
          }
          assert bindingOid != 0;

          bindingBuilder.inject(new BindingFixup.OneBinding(soloOid, bindingOid));
        }
      });
      // Bindings array may be empty.
      snapshotWriterStream.write(trans -> trans.beamObjectGraph(new BindingFixup(bindingBuilder.build())));

    }

    private void notifyWriteError(@Nullable final Exception exceptionOrNull) {
      for (final DatabaseWriteErrorListener listener : channelOptions.databaseWriteErrorListeners()) {
        try {
          // Listener exceptions are logged and swallowed, so one failing listener neither skips
          // the others nor fails the transfer.
          listener.notify(this, exceptionOrNull);
        } catch (final Exception e) {
          LOGGER.error("Failed to call databaseWriteError() callback", e);
          // swallow
        }
      }
    }

    private void notifySnapshotFinished() {
      for (final SnapshotTransferFinishedListener listener : channelOptions.snapshotTransferFinishedListeners()) {
        try {
          listener.notify(this);
        } catch (final Exception e) {
          LOGGER.error("Failed to call snapshotTransferFinished() callback", e);
          // swallow
        }
      }
    }
    
    /**
     * Requests the thread to stop sending events. Pending events are still written until the deadline passes.
     * @param graceful if true, the deadline is SHUTDOWN_TIMEOUT_NANOS from now, otherwise it is now
     */
    private void abort(boolean graceful) {
      // The deadline is set before the flag. A thread that sees abortRequested true therefore also
      // sees the matching deadline.
      abortDeadlineNanos.set(System.nanoTime() + (graceful ? SHUTDOWN_TIMEOUT_NANOS : 0));
      abortRequested.set(true);
    }

  } // class TransferThread
  
}
