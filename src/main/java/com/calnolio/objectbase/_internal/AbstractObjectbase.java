package com.calnolio.objectbase._internal;

import static com.calnolio.objectbase.ObjectbaseStates.AdminState.IDLE;
import static com.calnolio.objectbase.ObjectbaseStates.AdminState.SHUTTING_DOWN;
import static com.calnolio.objectbase.ObjectbaseStates.AdminState.SLAVE;
import static com.calnolio.objectbase.ObjectbaseStates.BlockState.BLOCK_ALL;
import static com.calnolio.objectbase.ObjectbaseStates.BlockState.BLOCK_NOTHING;
import static com.calnolio.objectbase.ObjectbaseStates.BlockState.BLOCK_WRITE;
import static com.calnolio.objectbase.ObjectbaseStates.LoadState.LOADED;
import static com.calnolio.objectbase.ObjectbaseStates.LoadState.NOT_LOADED;

import com.calnolio.base.collection.JdkCollectionBridge;
import com.calnolio.base.collection.iterate.ObjectIterable;
import com.calnolio.base.collection.list.IList;
import com.calnolio.base.collection.list.RList;
import com.calnolio.base.collection.list.WList;
import com.calnolio.base.collection.map.RMap;
import com.calnolio.base.collection.map.WMap;
import com.calnolio.base.io.particle.RParticleTunnel;
import com.calnolio.base.io.particle.WParticleTunnel;
import com.calnolio.base.misc.Uuid;
import com.calnolio.base.scotty.BeamableObject;
import com.calnolio.base.scotty.Counter;
import com.calnolio.base.scotty.SafeMaterializer;
import com.calnolio.base.scotty.Transporter;
import com.calnolio.base.scotty.underthehood.objectbase.BeamableCollection;
import com.calnolio.base.scotty.underthehood.objectbase.ObjectbaseTrojan;
import com.calnolio.base.scotty.underthehood.objectbase.Objectbased;
import com.calnolio.base.scotty.underthehood.objectbase.ObjectbasedBeamableObject;
import com.calnolio.base.scotty.underthehood.objectbase.ObjectbasedBooleanList;
import com.calnolio.base.scotty.underthehood.objectbase.ObjectbasedByteList;
import com.calnolio.base.scotty.underthehood.objectbase.ObjectbasedDoubleList;
import com.calnolio.base.scotty.underthehood.objectbase.ObjectbasedIntList;
import com.calnolio.base.scotty.underthehood.objectbase.ObjectbasedList;
import com.calnolio.base.scotty.underthehood.objectbase.ObjectbasedLongList;
import com.calnolio.base.scotty.underthehood.objectbase.ObjectbasedMap;
import com.calnolio.base.scotty.underthehood.objectbase.ObjectbasedSet;
import com.calnolio.base.scotty.underthehood.objectbase.ObjectbasedSolo;
import com.calnolio.base.scotty.underthehood.objectbase.Txn;
import com.calnolio.base.sugar.Checks;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.file.DirectoryPath;
import com.calnolio.objectbase.DatabaseChannel;
import com.calnolio.objectbase.DatabaseReadChannel;
import com.calnolio.objectbase.DatabaseWriteChannel;
import com.calnolio.objectbase.Objectbase;
import com.calnolio.objectbase.ObjectbaseAccessException;
import com.calnolio.objectbase.ObjectbaseException;
import com.calnolio.objectbase.ObjectbaseManagement;
import com.calnolio.objectbase.ObjectbaseOptions;
import com.calnolio.objectbase.ObjectbaseStates.AdminState;
import com.calnolio.objectbase.ObjectbaseStates.BlockState;
import com.calnolio.objectbase.ObjectbaseStates.LoadState;
import com.calnolio.objectbase.ObjectbaseStates.RunningState;
import com.calnolio.objectbase.ObjectbaseStates.TxnState;
import com.calnolio.objectbase.ObjectbaseStatistics;
import com.calnolio.objectbase.ObjectbaseTimeoutException;
import com.calnolio.objectbase.ParallelAccess;
import com.calnolio.objectbase.ParallelAction;
import com.calnolio.objectbase.ReadChannelOptions;
import com.calnolio.objectbase.WriteChannelOptions;
import com.calnolio.objectbase._changes.CommitListener;
import com.calnolio.objectbase._changes.DatabaseLoadContext;
import com.calnolio.objectbase._changes.DatabaseLoadContext.RenamingInstruction;
import com.calnolio.objectbase._changes.DefaultBeamableCollectionChangeManager;
import com.calnolio.objectbase._changes.DefaultPersistentObjectChangeManager;
import com.calnolio.objectbase._changes.PersistentArrayListChangeManager;
import com.calnolio.objectbase._changes.PersistentBooleanListChangeManager;
import com.calnolio.objectbase._changes.PersistentByteListChangeManager;
import com.calnolio.objectbase._changes.PersistentDoubleListChangeManager;
import com.calnolio.objectbase._changes.PersistentIntListChangeManager;
import com.calnolio.objectbase._changes.PersistentLongListChangeManager;
import com.calnolio.objectbase._changes.PersistentMapChangeManager;
import com.calnolio.objectbase._changes.PersistentSetChangeManager;
import com.calnolio.objectbase._changes.WSoloChangeManager;
import com.calnolio.objectbase.locking.LockManager;
import com.calnolio.objectbase.locking.LockOwner;
import com.calnolio.objectbase.txn.ManagedTxn;
import com.calnolio.objectbase.txn.ObjectbaseAccess;
import com.calnolio.objectbase.txn.ObjectbaseAction;
import com.calnolio.objectbase.txn.OperationType;
import com.calnolio.objectbase.txn._internal.AbstractTxn;
import com.calnolio.objectbase.txn._internal.CommitEvent;
import com.calnolio.objectbase.txn._internal.OperationExecutionContext;
import com.calnolio.objectbase.txn._internal.OperationExecutor;
import com.calnolio.objectbase.txn._internal.WriteTxnExecutionPlanner;
import com.calnolio.objectbase.txn._internal.WriteTxnImpl;
import com.calnolio.objectbase.txn._internal.WriteTxnLock;
import com.calnolio.objectbase.underthehood.viewer.ExternalClassInformation;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The class every objectbase extends. It keeps the roots, the current revision and the revisions
 * still to be written through, registers the running transactions, and wires the change managers,
 * the write channels and the incoming channel.
 * <p>
 * Locking: the object's own monitor guards the registered transactions and the pause locks, and
 * is shared with {@link AbstractTxn} and {@link WriteTxnExecutionPlanner}. The revision state has a
 * lock of its own, because a committing transaction publishes its revision while it still holds
 * the data lock. Nothing takes the monitor while holding the data lock.
 */
@EnhancedBySuperJava
public abstract class AbstractObjectbase implements Objectbase {

    public static final Logger LOGGER = LogManager.getLogger("Objectbase");

    /** Oid of the roots map, a gap between the base singletons. */
    private static final int ROOTS_OID = OIDController.RESERVED_OID_FOR_ROOTS;

    /**
     * Transient oids come from a range that real lnIDs never reach, so they are non-zero and are
     * never mistaken for an oid handed out by a write transaction.
     */
    private static final int TRANSIENT_OID_BASE = 1 << 30;

    /** Number of new oids after which the next commit compacts the oids. */
    private static final int DEFAULT_GC_PERIOD_AS_OID_DELTA = 1_000_000;

    private static final AtomicInteger PARALLEL_THREAD_COUNT = new AtomicInteger();
    private static final ExecutorService PARALLEL_EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        final Thread thread = new Thread(runnable, "Objectbase-parallel-" + PARALLEL_THREAD_COUNT.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    });

    public final int hugeBufferPerBufferCapacity;
    @Nullable
    public final ExternalClassInformation externalClassInformation;
    @NotNull
    public final OIDController oidController;

    @NotNull
    private final ObjectbaseOptions options;
    @NotNull
    private volatile Uuid uuid = Uuid.random();

    private final WriteTxnExecutionPlanner writeTxnExecutionPlanner;
    private final WriteChannelRegistry writeChannelRegistry;
    private final IncomingDatabaseChannelManager incomingChannelManager;
    private final ObjectbaseManagementImpl management;
    private final DefaultLockManager lockManager = new DefaultLockManager();
    private final ObjectbaseStatisticsImpl statistics;

    private final PersistentArrayListChangeManager listChangeManager = new PersistentArrayListChangeManager();
    private final PersistentSetChangeManager setChangeManager = new PersistentSetChangeManager();
    private final PersistentMapChangeManager mapChangeManager = new PersistentMapChangeManager();
    private final WSoloChangeManager soloChangeManager = new WSoloChangeManager();
    private final DefaultPersistentObjectChangeManager beamableChangeManager = new DefaultPersistentObjectChangeManager();
    private final PersistentIntListChangeManager intListChangeManager = new PersistentIntListChangeManager();
    private final PersistentLongListChangeManager longListChangeManager = new PersistentLongListChangeManager();
    private final PersistentDoubleListChangeManager doubleListChangeManager = new PersistentDoubleListChangeManager();
    private final PersistentByteListChangeManager byteListChangeManager = new PersistentByteListChangeManager();
    private final PersistentBooleanListChangeManager booleanListChangeManager = new PersistentBooleanListChangeManager();
    private final DefaultBeamableCollectionChangeManager customBeamableCollectionChangeManager = new DefaultBeamableCollectionChangeManager();

    /** Shared by transactions while they run, exclusive for direct writes and write-through. */
    private final ReentrantReadWriteLock dataLock = new ReentrantReadWriteLock();
    private final CopyOnWriteArrayList<CommitListener> commitListeners = new CopyOnWriteArrayList<>();

    /** Objectbased with oid 13, so adding a root is an ordinary logged and replicated change. */
    @NotNull
    private volatile WMap<Integer, BeamableObject> roots = newRootsMap();

    /** Guards currentRevision and pendingRevisions; held only briefly and never while waiting. */
    private final Object revisionLock = new Object();
    @NotNull
    private volatile Revision currentRevision = new FixedRevision(this, 0, OIDController.MAX_RESERVED);
    /** Published revisions whose changes still have to be written through, oldest first. */
    private final Deque<Revision> pendingRevisions = new ArrayDeque<>();

    /** Guarded by this. Registered before begin() and removed when the transaction ends. */
    private final List<AbstractTxn<?>> transactions = new ArrayList<>();
    /** Guarded by this; keyed by master transaction. */
    private final List<WriteTxnLock> writeTxnLocks = new ArrayList<>();

    private volatile AdminState adminState = IDLE;
    private volatile LoadState loadState = LOADED;
    private volatile BlockState blockState = BLOCK_NOTHING;

    private final AtomicInteger transientOidCounter = new AtomicInteger();
    /** Guarded by this for writing; the planner reads it under the monitor. */
    private volatile boolean gcOngoing;
    private volatile int gcPeriodAsOIDDelta = DEFAULT_GC_PERIOD_AS_OID_DELTA;
    private volatile int lastGcOid = OIDController.MAX_RESERVED;

    protected AbstractObjectbase(@NotNull final ObjectbaseOptions options,
                                 @Nullable final ExternalClassInformation externalClassInformation) throws ObjectbaseException {
        this.options = options;
        this.externalClassInformation = externalClassInformation;
        this.hugeBufferPerBufferCapacity = options.hugeBufferPerBufferCapacity();
        final ReentrantReadWriteLock oidLock = new ReentrantReadWriteLock();
        this.oidController = new OIDController() {
            @Override
            protected void lockForRead() {
                oidLock.readLock().lock();
            }

            @Override
            protected void unlockForRead() {
                oidLock.readLock().unlock();
            }

            @Override
            protected void lockForWrite() {
                oidLock.writeLock().lock();
            }

            @Override
            protected void unlockForWrite() {
                oidLock.writeLock().unlock();
            }
        };
        this.writeTxnExecutionPlanner = new WriteTxnExecutionPlanner(this);
        this.writeChannelRegistry = new WriteChannelRegistry(this);
        this.incomingChannelManager = new IncomingDatabaseChannelManager(this);
        this.management = new ObjectbaseManagementImpl(this);
        this.statistics = new ObjectbaseStatisticsImpl(this, options.stackLimit());
    }

    // ========== NESTED TYPES ==========================================================================================

    /** A body that beams or materializes. */
    @FunctionalInterface
    public interface IoAction {
        void run() throws IOException;
    }

    /** A body that materializes a value. */
    @FunctionalInterface
    public interface IoSupplier<T> {
        T get() throws IOException;
    }

    /**
     * Runs cleanup steps one after the other; a failing step is logged and does not stop the
     * following ones.
     */
    @EnhancedBySuperJava
    static final class Cleanup {
        @NotNull
        Cleanup attempt(@NotNull final ExceptionCollector.Step step) {
            try {
                step.run();
            } catch (final Exception e) {
                LOGGER.error("cleanup step failed", e);
            }
            return this;
        }
    }

    /**
     * The revision of a state that was not written by a transaction: the initial state, a state
     * prepared for new roots and a state after renaming oids. There is nothing to write through.
     */
    @EnhancedBySuperJava
    private static final class FixedRevision implements Revision {
        private final AbstractObjectbase objectbase;
        private final long revisionId;
        private final int lastLnid;
        private final long time = System.currentTimeMillis();

        private FixedRevision(@NotNull final AbstractObjectbase objectbase, final long revisionId, final int lastLnid) {
            this.objectbase = objectbase;
            this.revisionId = revisionId;
            this.lastLnid = lastLnid;
        }

        @Override
        public void writeThrough() {
        }

        @Override
        public @NotNull Revision getBaseRevision() {
            return this;
        }

        @Override
        public int getLastLNID() {
            return lastLnid;
        }

        @Override
        public long getRevisionID() {
            return revisionId;
        }

        @Override
        public long getLastChangeTime() {
            return time;
        }

        @Override
        public @NotNull AbstractObjectbase objectbase() {
            return objectbase;
        }

        @Override
        public int compareTo(@NotNull final Revision o) {
            return Long.compare(revisionId, o.getRevisionID());
        }

        @Override
        public boolean equals(final Object o) {
            return o instanceof FixedRevision && ((FixedRevision) o).revisionId == revisionId
                   && ((FixedRevision) o).objectbase == objectbase;
        }

        @Override
        public int hashCode() {
            return Long.hashCode(revisionId);
        }

        @Override
        public String toString() {
            return "FixedRevision[" + revisionId + "] lastLNID: " + lastLnid;
        }
    }

    // ========== PARALLEL ==============================================================================================

    /**
     * Evaluates every access in its own thread and transaction and returns the results in entry
     * order. With nesting, the caller's transaction becomes the parent of all of them. An access
     * may return null (no result), which a base list can't hold, so null results are left out.
     */
    @NotNull
    public static <E> IList<E> evaluateInParallel(@NotNull final RList<ParallelAccess<E>.Entry> entries, final boolean nestingAllowed)
            throws ObjectbaseAccessException, ObjectbaseException, ObjectbaseTimeoutException, InterruptedException {
        final List<E> results = runInParallel(entries, nestingAllowed, entry -> entry.isWrite
            ? OperationExecutionContext.createForParallelWriteAccess(entry.accessName, entry.access, nestingAllowed)
            : OperationExecutionContext.createForParallelReadAccess(entry.accessName, entry.access, nestingAllowed));
        results.removeIf(Objects::isNull);
        return IList.ofAll(JdkCollectionBridge.asYdkObjectIterable(results));
    }

    public static void executeInParallel(@NotNull final RList<ParallelAction.Entry> entries, final boolean nestingAllowed)
            throws ObjectbaseAccessException, ObjectbaseException, ObjectbaseTimeoutException, InterruptedException {
        runInParallel(entries, nestingAllowed, entry -> entry.isWrite
            ? OperationExecutionContext.createForParallelWriteAction(entry.accessName, entry.lockOwner, entry.action, nestingAllowed)
            : OperationExecutionContext.createForParallelReadAction(entry.accessName, entry.action, nestingAllowed));
    }

    /**
     * @return the results in entry order; null for actions
     */
    @NotNull
    private static <X extends ParallelAccessEntry, E> List<E> runInParallel(
            @NotNull final RList<X> entries,
            final boolean nestingAllowed,
            @NotNull final Function<X, OperationExecutionContext<E>> contextFactory)
            throws ObjectbaseAccessException, ObjectbaseException, ObjectbaseTimeoutException, InterruptedException {
        // Without nesting a top-level write could wait for the caller's own write, so a caller
        // inside a transaction has to allow nesting.
        @Nullable AbstractTxn<?> parent = null;
        if (AbstractTxn.containsTransaction()) {
            Checks.checkState(nestingAllowed, "parallel execution inside a transaction requires allowNesting()");
            parent = AbstractTxn.current();
        }
        final List<Callable<E>> tasks = new ArrayList<>();
        for (final X entry : entries) {
            final OperationExecutionContext<E> context = contextFactory.apply(entry);
            context.setParentTransaction(parent);
            tasks.add(() -> OperationExecutor.execute(entry.objectbase, context));
        }
        // invokeAll waits until every task has ended.
        final List<E> results = new ArrayList<>();
        @Nullable Throwable failure = null;
        for (final Future<E> future : PARALLEL_EXECUTOR.invokeAll(tasks)) {
            try {
                results.add(future.get());
            } catch (final ExecutionException e) {
                if (failure == null) {
                    failure = e.getCause();
                } else {
                    failure.addSuppressed(e.getCause());
                }
            }
        }
        if (failure != null) {
            if (failure instanceof ObjectbaseAccessException) {
                throw (ObjectbaseAccessException) failure;
            } else if (failure instanceof ObjectbaseException) {
                throw (ObjectbaseException) failure;
            } else if (failure instanceof ObjectbaseTimeoutException) {
                throw (ObjectbaseTimeoutException) failure;
            } else if (failure instanceof InterruptedException) {
                throw (InterruptedException) failure;
            } else if (failure instanceof RuntimeException) {
                throw (RuntimeException) failure;
            } else if (failure instanceof Error) {
                throw (Error) failure;
            }
            throw new ObjectbaseAccessException(failure);
        }
        return results;
    }

    // ========== OBJECTBASE API ========================================================================================

    @Override
    public @NotNull DatabaseWriteChannel writeDatabaseChannel(@NotNull final WParticleTunnel tunnel,
                                                              @NotNull final WriteChannelOptions writeChannelOptions)
            throws ObjectbaseException, InterruptedException {
        // Checked first: the channel's constructor waits for its snapshot transaction to start.
        if (isShuttingDown() || isNotLoaded()) {
            throw new ObjectbaseException("Can't open a database channel, the objectbase is released or shutting down: " + this, this);
        }
        return openWriteChannel(new ParticleSnapshotWriter(tunnel, this), writeChannelOptions);
    }

    @Override
    public @NotNull IList<DatabaseChannel> getOpenDatabaseChannels() {
        final WList<DatabaseChannel> channels = WList.ofAll(writeChannelRegistry.listChannels());
        final DatabaseChannel incoming = incomingChannelManager.getChannel();
        if (incoming != null) {
            channels.inject(incoming);
        }
        return IList.ofAll(channels);
    }

    /**
     * Writes the same stream as a write channel: the snapshot, the commits that happened
     * meanwhile and the EOF event.
     */
    @Override
    public void beam(@NotNull final WParticleTunnel tunnel) throws ObjectbaseException, InterruptedException {
        final CountDownLatch snapshotWritten = new CountDownLatch(1);
        final DatabaseWriteChannel channel = writeDatabaseChannel(tunnel, WriteChannelOptions.of()
            .snapshotTransferFinishedListener(c -> snapshotWritten.countDown())
            .databaseWriteErrorListener((c, e) -> snapshotWritten.countDown()));
        try {
            snapshotWritten.await();
        } catch (final InterruptedException e) {
            channel.close(false);
            throw e;
        }
        channel.close(true);
        if (channel.isWriteError()) {
            throw new ObjectbaseException("Failed to beam " + this + ": " + channel.debugInfo(), this, channel.writeErrorCauseOrNull());
        }
    }

    @Override
    public boolean isReadOnly() {
        return isViewerMode() || blockState != BLOCK_NOTHING;
    }

    @Override
    public long getCurrentRevisionID() {
        return revisionOfCaller().getRevisionID();
    }

    @Override
    public @NotNull <T extends BeamableObject> T getRoot(final int rootID) {
        return Checks.checkStateNotNull(getRootOrNull(rootID), "no root with id %s in %s", rootID, this);
    }

    @Override
    @SuppressWarnings("unchecked")
    public @Nullable <T extends BeamableObject> T getRootOrNull(final int rootID) {
        return (T) roots.getOrNull(rootID);
    }

    @Override
    public void addRoot(final int rootID, @NotNull final BeamableObject root) {
        final Txn txn = Txn.currentOrNull();
        Checks.checkState(txn != null && txn.objectbase() == this, "addRoot() needs a write transaction of %s", this);
        roots.force(rootID, Objects.requireNonNull(root));
    }

    @Override
    public <E> E executeWrite(@NotNull final String name, @NotNull final ObjectbaseAccess<E> objectbaseAccess)
            throws ObjectbaseAccessException, ObjectbaseException, ObjectbaseTimeoutException, InterruptedException {
        return OperationExecutor.execute(this, OperationExecutionContext.createForWriteAccess(name, objectbaseAccess));
    }

    @Override
    public void executeWrite(@NotNull final String name, @NotNull final ObjectbaseAction objectbaseAction)
            throws ObjectbaseAccessException, ObjectbaseException, ObjectbaseTimeoutException, InterruptedException {
        executeWrite(name, null, false, objectbaseAction);
    }

    @Override
    public void executeWrite(@NotNull final String name, @Nullable final LockOwner lockOwner, @NotNull final ObjectbaseAction objectbaseAction)
            throws ObjectbaseAccessException, ObjectbaseException, ObjectbaseTimeoutException, InterruptedException {
        executeWrite(name, lockOwner, false, objectbaseAction);
    }

    @Override
    public <E> E executeRead(@NotNull final String name, @NotNull final ObjectbaseAccess<E> objectbaseAccess)
            throws ObjectbaseAccessException, ObjectbaseException {
        return executeWithoutWaiting(OperationExecutionContext.createForReadAccess(name, objectbaseAccess));
    }

    @Override
    public void executeRead(@NotNull final String name, @NotNull final ObjectbaseAction objectbaseAction)
            throws ObjectbaseAccessException, ObjectbaseException, InterruptedException {
        try {
            OperationExecutor.execute(this, OperationExecutionContext.createForReadAction(name, false, objectbaseAction));
        } catch (final ObjectbaseTimeoutException e) {
            throw new ObjectbaseException("read transaction '" + name + "' timed out", this, e);
        }
    }

    /**
     * Releases the objectbase: new transactions are refused, running ones are awaited (canceled
     * first if forced), pending changes are written through and the channels are closed.
     */
    @Override
    public void release(final boolean force) throws ObjectbaseException, IOException {
        Checks.checkState(!AbstractTxn.containsTransaction(), "release() of %s called inside a transaction", this);
        synchronized (this) {
            if (adminState == SHUTTING_DOWN) {
                return;
            }
            adminState = SHUTTING_DOWN;
        }
        if (force) {
            // Channel transactions are never canceled (see ObjectbaseManagementImpl): canceling a
            // snapshot transfer would leave a write channel's file cut short.
            final String reason = "transaction canceled, because " + this + " is released";
            runningTransactions().filter(txn -> !txn.isChannelTransaction()).forEach(txn -> txn.cancelTransaction(reason, true));
            pendingTransactions().filter(txn -> !txn.isChannelTransaction()).forEach(txn -> txn.cancelTransaction(reason, true));
        }
        awaitActiveTransactions();
        writeTxnExecutionPlanner.awakeNext();
        new ExceptionCollector()
            .attempt(() -> flush(force))
            .attempt(() -> doRelease(force, force))
            .throwCollected();
    }

    @Override
    public @NotNull LockManager lockManager() {
        return lockManager;
    }

    @Override
    public @NotNull ManagedTxn startReadTxn(@NotNull final String name) throws ObjectbaseException {
        try {
            return OperationExecutor.start(this, OperationExecutionContext.createForManagedReadAccess(name));
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ObjectbaseException("interrupted while starting read transaction '" + name + "'", this, e);
        } catch (final ObjectbaseTimeoutException e) {
            throw new ObjectbaseException("read transaction '" + name + "' timed out", this, e);
        }
    }

    @Override
    public @NotNull ManagedTxn startWriteTxn(@NotNull final String name)
            throws ObjectbaseException, InterruptedException, ObjectbaseTimeoutException {
        return OperationExecutor.start(this, OperationExecutionContext.createForManagedWriteAccess(name));
    }

    @Override
    public <T> T readStatistics(@NotNull final Function<ObjectbaseStatistics, T> reader) {
        synchronized (statistics) {
            return reader.apply(statistics);
        }
    }

    @Override
    public void modifyStatistics(@NotNull final Consumer<ObjectbaseStatistics> modifier) {
        updateStatistics(modifier);
    }

    @Override
    public @NotNull ObjectbaseManagement management() {
        return management;
    }

    @Override
    public void close() throws IOException, ObjectbaseException {
        release(false);
    }

    // ========== CHANGE MANAGERS =======================================================================================

    @Override
    public @NotNull Uuid uuid() {
        return uuid;
    }

    @Override
    public @NotNull PersistentArrayListChangeManager listChangeManager() {
        return listChangeManager;
    }

    @Override
    public @NotNull PersistentSetChangeManager setChangeManager() {
        return setChangeManager;
    }

    @Override
    public @NotNull PersistentMapChangeManager mapChangeManager() {
        return mapChangeManager;
    }

    @Override
    public @NotNull WSoloChangeManager soloChangeManager() {
        return soloChangeManager;
    }

    @Override
    public @NotNull DefaultPersistentObjectChangeManager beamableChangeManager() {
        return beamableChangeManager;
    }

    @Override
    public @NotNull PersistentIntListChangeManager intListChangeManager() {
        return intListChangeManager;
    }

    @Override
    public @NotNull PersistentLongListChangeManager longListChangeManager() {
        return longListChangeManager;
    }

    @Override
    public @NotNull PersistentDoubleListChangeManager doubleListChangeManager() {
        return doubleListChangeManager;
    }

    @Override
    public @NotNull PersistentByteListChangeManager byteListChangeManager() {
        return byteListChangeManager;
    }

    @Override
    public @NotNull PersistentBooleanListChangeManager booleanListChangeManager() {
        return booleanListChangeManager;
    }

    @Override
    public @NotNull DefaultBeamableCollectionChangeManager customBeamableCollectionChangeManager() {
        return customBeamableCollectionChangeManager;
    }

    /**
     * The change manager that logs the changes of the given objectbased object. The raw type lets
     * callers pass the object as it is.
     */
    @SuppressWarnings("rawtypes")
    public @NotNull MutableChangeManager getChangeManager(@NotNull final Object object) {
        if (object instanceof ObjectbasedList) {
            return listChangeManager;
        } else if (object instanceof ObjectbasedSet) {
            return setChangeManager;
        } else if (object instanceof ObjectbasedMap) {
            return mapChangeManager;
        } else if (object instanceof ObjectbasedIntList) {
            return intListChangeManager;
        } else if (object instanceof ObjectbasedByteList) {
            return byteListChangeManager;
        } else if (object instanceof ObjectbasedLongList) {
            return longListChangeManager;
        } else if (object instanceof ObjectbasedDoubleList) {
            return doubleListChangeManager;
        } else if (object instanceof ObjectbasedBooleanList) {
            return booleanListChangeManager;
        } else if (object instanceof ObjectbasedSolo) {
            return soloChangeManager;
        } else if (object instanceof BeamableCollection) {
            return customBeamableCollectionChangeManager;
        } else if (object instanceof ObjectbasedBeamableObject) {
            return beamableChangeManager;
        }
        throw new IllegalStateException("no change manager for " + ReferenceUtil.describeObject(object));
    }

    // ========== EXECUTION =============================================================================================

    void executeRead(@NotNull final String name, final boolean channelTransaction, @NotNull final ObjectbaseAction action)
            throws ObjectbaseException, ObjectbaseAccessException {
        executeWithoutWaiting(OperationExecutionContext.createForReadAction(name, channelTransaction, action));
    }

    /**
     * A read that is admitted whatever the block state; used to rename oids.
     */
    public void executeUnblockedRead(@NotNull final String name, @NotNull final ObjectbaseAction action)
            throws ObjectbaseAccessException, ObjectbaseException {
        executeWithoutWaiting(OperationExecutionContext.createForUnblockedReadAction(name, action));
    }

    void executeWrite(@NotNull final String name, @Nullable final LockOwner lockOwner, final boolean channelTransaction,
                      @NotNull final ObjectbaseAction action)
            throws ObjectbaseAccessException, ObjectbaseTimeoutException, ObjectbaseException, InterruptedException {
        OperationExecutor.execute(this, OperationExecutionContext.createForWriteAction(name, lockOwner, action, channelTransaction));
    }

    /**
     * A replicated write: no commit events are produced, the changes are written through later.
     */
    void executeReplicatedWrite(@NotNull final String name, @NotNull final ObjectbaseAction action, final boolean applyEvents)
            throws ObjectbaseAccessException, ObjectbaseTimeoutException, ObjectbaseException, InterruptedException {
        OperationExecutor.execute(this, OperationExecutionContext.createForWriteWithoutCommitEventsAction(name, action, applyEvents));
    }

    /**
     * A direct write of a channel; a silent one neither moves the oids nor publishes a revision.
     */
    void executeInternalWrite(@NotNull final String name, @NotNull final ObjectbaseAction action, final boolean silent)
            throws ObjectbaseException, ObjectbaseTimeoutException, InterruptedException, ObjectbaseAccessException {
        OperationExecutor.execute(this, OperationExecutionContext.createForDirectWriteForChannelAction(name, action, silent));
    }

    /**
     * For operations whose callers can neither wait nor time out: reads never wait for the
     * planner, so an interrupt or a timeout is wrapped.
     */
    private <E> E executeWithoutWaiting(@NotNull final OperationExecutionContext<E> context)
            throws ObjectbaseAccessException, ObjectbaseException {
        try {
            return OperationExecutor.execute(this, context);
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ObjectbaseException("interrupted during '" + context.getName() + "'", this, e);
        } catch (final ObjectbaseTimeoutException e) {
            throw new ObjectbaseException("'" + context.getName() + "' timed out", this, e);
        }
    }

    // ========== TRANSACTIONS ==========================================================================================

    /**
     * Checks that the transaction may run, schedules a write with the planner and registers the
     * transaction. Everything happens under the monitor, so no other write can pass the planner
     * before this one counts as running.
     */
    public void admitTransaction(@NotNull final AbstractTxn<?> txn, @NotNull final OperationExecutionContext<?> context)
            throws ObjectbaseException, ObjectbaseTimeoutException, InterruptedException {
        synchronized (this) {
            checkTransactionAllowed(context);
            if (txn instanceof WriteTxnImpl) {
                ((WriteTxnImpl<?>) txn).beginning();
                writeTxnExecutionPlanner.scheduleWriteTxnAndBlock((WriteTxnImpl<?>) txn);
            }
            transactions.add(txn);
        }
    }

    private void checkTransactionAllowed(@NotNull final OperationExecutionContext<?> context) throws ObjectbaseException {
        if (loadState == NOT_LOADED) {
            throw ObjectbaseException.createNotLoaded(this);
        }
        final boolean unblocked = context.getType() == OperationType.UNBLOCKED_READ || context.getType() == OperationType.DIRECT_WRITE;
        if (!unblocked && blockState == BLOCK_ALL) {
            throw ObjectbaseException.createWithDatabaseID("Currently no transactions are allowed", this, null);
        }
        if (context.isWrite() && !context.isChannelTransaction()) {
            if (isSlaveMode()) {
                throw ObjectbaseException.createNoWriteTxnOnSlave(this);
            }
            if (blockState == BLOCK_WRITE || isViewerMode()) {
                throw ObjectbaseException.createNoWriteTxnAllowed(this);
            }
        }
    }

    public boolean isShuttingDown() {
        return adminState == SHUTTING_DOWN;
    }

    public boolean isNotLoaded() {
        return loadState == NOT_LOADED;
    }

    public boolean isLoadingOrLoaded() {
        return loadState != NOT_LOADED;
    }

    public boolean isSlaveMode() {
        return adminState == SLAVE;
    }

    public boolean isGcOngoing() {
        return gcOngoing;
    }

    @NotNull
    public Revision getCurrentRevision() {
        return currentRevision;
    }

    /**
     * Publishes the revision of a committed write transaction; it is written through once no
     * transaction reads an older revision.
     */
    public void setCurrentRevision(@NotNull final Revision revision) {
        synchronized (revisionLock) {
            Checks.checkState(revision.getBaseRevision() == currentRevision,
                "revision %s is not based on the current revision %s of %s", revision, currentRevision, this);
            currentRevision = revision;
            pendingRevisions.addLast(revision);
        }
        statistics.setLastTransactionTime(System.currentTimeMillis());
    }

    public void pauseWriteTransactions(@NotNull final WriteTxnLock lock) {
        synchronized (this) {
            writeTxnLocks.add(lock);
        }
    }

    /**
     * Ends the pause locks of a finished master transaction on every objectbase its tree used.
     */
    public void continueWriteTransactions(@NotNull final AbstractTxn<?> masterTxn) {
        final List<AbstractObjectbase> objectbases = new ArrayList<>();
        for (final AbstractTxn<?> txn : masterTxn.getAllDependentTransactions()) {
            if (!objectbases.contains(txn.objectbase())) {
                objectbases.add(txn.objectbase());
            }
        }
        for (final AbstractObjectbase objectbase : objectbases) {
            synchronized (objectbase) {
                objectbase.writeTxnLocks.removeIf(lock -> lock.getLockOwner() == masterTxn);
            }
            objectbase.writeTxnExecutionPlanner.awakeNext();
        }
    }

    /**
     * A write of another transaction tree waits for every lock; a write of the same tree waits only
     * for a pausing one.
     */
    public boolean areWriteTransactionsPaused(@NotNull final WriteTxnImpl<?> candidate) {
        synchronized (this) {
            for (final WriteTxnLock lock : writeTxnLocks) {
                if (lock.isPauseOwnWrites() || lock.getLockOwner() != candidate.getMasterTransaction()) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Registered transactions that have begun and not yet ended; a write counts from its
     * scheduling on.
     */
    @NotNull
    public RunningState getRunningState() {
        boolean reads = false;
        boolean writes = false;
        synchronized (this) {
            for (final AbstractTxn<?> txn : transactions) {
                final TxnState state = txn.getTxnState();
                if (state != TxnState.IDLE && state != TxnState.DONE) {
                    if (txn instanceof WriteTxnImpl) {
                        writes = true;
                    } else {
                        reads = true;
                    }
                }
            }
        }
        if (writes) {
            return reads ? RunningState.READ_AND_WRITE : RunningState.WRITE_ONLY;
        }
        return reads ? RunningState.READ_ONLY : RunningState.NOTHING;
    }

    /**
     * Called when a transaction has ended (or failed to begin): writes through what has become
     * possible and wakes the waiting writers.
     */
    public void removeTransaction(@NotNull final AbstractTxn<?> txn) throws ObjectbaseException {
        synchronized (this) {
            transactions.remove(txn);
            notifyAll();
        }
        try {
            writeThroughPendingRevisions();
        } finally {
            writeTxnExecutionPlanner.awakeNext();
        }
    }

    @NotNull
    RList<AbstractTxn<?>> runningTransactions() {
        synchronized (this) {
            final WList<AbstractTxn<?>> copy = WList.of();
            transactions.forEach(copy::inject);
            return copy;
        }
    }

    @NotNull
    RList<AbstractTxn<?>> pendingTransactions() {
        return writeTxnExecutionPlanner.getPendingTransactions();
    }

    int revisionStackSize() {
        synchronized (revisionLock) {
            return pendingRevisions.size();
        }
    }

    /**
     * Waits until no transaction is executing; suspended ones are not waited for.
     */
    private void awaitActiveTransactions() {
        synchronized (this) {
            while (transactions.stream().anyMatch(t -> t.getTxnState() == TxnState.RUNNING || t.getTxnState() == TxnState.BEGINNING)) {
                try {
                    wait(100);
                } catch (final InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /**
     * Writes through the pending revisions, oldest first, as far as no registered transaction
     * still reads an older revision. Never blocks: it gives up if the data lock is in use or the
     * calling thread has a transaction attached (write-through attaches the writing transaction).
     */
    private void writeThroughPendingRevisions() throws ObjectbaseException {
        final List<Revision> revisions = new ArrayList<>();
        synchronized (this) {
            long oldestBase = Long.MAX_VALUE;
            for (final AbstractTxn<?> txn : transactions) {
                final Revision base = txn.getBaseRevision();
                if (base != null) {
                    oldestBase = Math.min(oldestBase, base.getRevisionID());
                }
            }
            synchronized (revisionLock) {
                for (final Revision revision : pendingRevisions) {
                    if (revision.getRevisionID() > oldestBase) {
                        break;
                    }
                    revisions.add(revision);
                }
            }
        }
        if (revisions.isEmpty() || AbstractTxn.containsTransaction() || !dataLock.writeLock().tryLock()) {
            return;
        }
        try {
            for (final Revision revision : revisions) {
                try {
                    revision.writeThrough();
                } finally {
                    synchronized (revisionLock) {
                        pendingRevisions.remove(revision);
                    }
                }
            }
        } finally {
            dataLock.writeLock().unlock();
        }
    }

    /**
     * Writes through all pending revisions, waiting for the transactions that still read older
     * ones.
     */
    private void writeThroughAll() throws ObjectbaseException, InterruptedException {
        writeThroughPendingRevisions();
        while (revisionStackSize() > 0) {
            synchronized (this) {
                wait(100);
            }
            writeThroughPendingRevisions();
        }
    }

    /**
     * Hands each commit event to the commit listeners (the write channels); for a read the call is
     * housekeeping only.
     */
    public void notifyCommitListeners(@NotNull final CommitEvent event, final boolean isWriteTxn)
            throws ObjectbaseException, InterruptedException {
        for (final CommitListener listener : commitListeners) {
            try {
                listener.handle(event, isWriteTxn);
            } catch (final RuntimeException e) {
                // the commit has happened; a failing listener must not hide that from the others
                LOGGER.error("commit listener failed for revision " + event.revisionId + " of " + this, e);
            }
        }
    }

    public void acquireDataLock(final boolean exclusive) {
        (exclusive ? dataLock.writeLock() : dataLock.readLock()).lock();
    }

    public void releaseDataLock(final boolean exclusive) {
        (exclusive ? dataLock.writeLock() : dataLock.readLock()).unlock();
    }

    /**
     * A temporary oid, e.g. for the inner map of a list-set; see {@link #isTransientObject(int)}.
     */
    public int newTransientInstance() {
        return TRANSIENT_OID_BASE + (transientOidCounter.getAndIncrement() & (TRANSIENT_OID_BASE - 1));
    }

    public boolean isTransientObject(final int oid) {
        return oid >= TRANSIENT_OID_BASE;
    }

    /**
     * Only escalates, from no block to blocking writes to blocking everything.
     */
    public void setBlockState(@NotNull final BlockState state) throws ObjectbaseException {
        if (loadState == NOT_LOADED) {
            throw new ObjectbaseException("Can't block transactions of " + this + ", it is released", this);
        }
        if (state.ordinal() < blockState.ordinal()) {
            blockState = state;
            LOGGER.warn("Block state of " + this + " is now " + state);
        }
    }

    // ========== BEAM LIMITS ===========================================================================================

    /**
     * Runs the body with the options' stack limit for beaming; see {@link #evaluateWithLimit}.
     */
    public void applyLimitAndEvaluate(@NotNull final Transporter transporter, @NotNull final IoAction body) throws IOException {
        evaluateWithLimit(transporter.counter(), () -> {
            body.run();
            return null;
        });
    }

    public <T> T applyLimitEvaluateAndReturnValue(@NotNull final SafeMaterializer materializer, @NotNull final IoSupplier<T> body)
            throws IOException {
        return evaluateWithLimit(materializer.counter(), body);
    }

    /**
     * Applies the options' stack limit (-1 is unlimited) and insight setting to the counter and
     * runs the body; on failure the deepest stack recorded goes to the statistics. The caller may
     * set a byte limit inside the body.
     */
    private <T> T evaluateWithLimit(@NotNull final Counter<?> counter, @NotNull final IoSupplier<T> body) throws IOException {
        counter.stackLimit(options.stackLimit());
        counter.insightEnabled(options.stackCollectionEnabled());
        try {
            return body.get();
        } catch (final IOException | RuntimeException | StackOverflowError e) {
            if (counter.insightEnabled()) {
                statistics.setBeamStack(IList.ofAll(counter.insight().maxStack()));
            }
            throw e;
        }
    }

    // ========== STATES AND ROOTS ======================================================================================

    public void setAdminState(@NotNull final AdminState adminState) {
        this.adminState = adminState;
    }

    @NotNull
    AdminState currentAdminState() {
        return adminState;
    }

    public void setLoadState(@NotNull final LoadState loadState) {
        this.loadState = loadState;
    }

    public boolean isViewerMode() {
        return externalClassInformation != null;
    }

    void setId(@NotNull final Uuid uuid) {
        this.uuid = uuid;
    }

    /**
     * The live roots map; read it inside a transaction.
     */
    @NotNull
    public RMap<Integer, BeamableObject> getRoots() {
        return roots;
    }

    /**
     * The last lnID of the revision the caller sees: that of its transaction, else the current one.
     */
    public int getLastLNID() {
        return revisionOfCaller().getLastLNID();
    }

    public long getRevisionID() {
        return currentRevision.getRevisionID();
    }

    @NotNull
    private Revision revisionOfCaller() {
        final Txn txn = Txn.currentOrNull();
        if (txn instanceof AbstractTxn && txn.objectbase() == this) {
            return ((AbstractTxn<?>) txn).getRevision();
        }
        return currentRevision;
    }

    @NotNull
    private static WMap<Integer, BeamableObject> newRootsMap() {
        final WMap<Integer, BeamableObject> map = WMap.of();
        ObjectbaseTrojan._setOid(map, ROOTS_OID);
        return map;
    }

    // ========== CHANNELS AND LOADING ==================================================================================

    /** Blocks until the snapshot header is written. */
    @NotNull
    DatabaseWriteChannel openWriteChannel(@NotNull final SnapshotWriter writer, @NotNull final WriteChannelOptions options)
            throws InterruptedException {
        return writeChannelRegistry.openChannel(writer, options);
    }

    /**
     * Starts reading a write channel's stream into this empty objectbase; returns at once.
     */
    public @NotNull DatabaseReadChannel readDatabaseChannel(@NotNull final RParticleTunnel tunnel, @NotNull final ReadChannelOptions options)
            throws ObjectbaseException {
        return incomingChannelManager.createReadChannel(new ParticleSnapshotReader(tunnel, this), options, true, true);
    }

    /**
     * Reads a beamed objectbase into this empty one and returns when the stream has ended.
     */
    public void materialize(@NotNull final RParticleTunnel tunnel, @NotNull final ReadChannelOptions options, final boolean collectLegacy)
            throws ObjectbaseException, InterruptedException {
        loadSnapshot(new ParticleSnapshotReader(tunnel, this), options, collectLegacy);
    }

    void loadSnapshot(@NotNull final SnapshotReader reader, @NotNull final ReadChannelOptions options, final boolean collectLegacy)
            throws ObjectbaseException, InterruptedException {
        final CountDownLatch finished = new CountDownLatch(1);
        // EOF listeners are called at the end of the channel's thread, also after a read error.
        final ReadChannelOptions readOptions = ReadChannelOptions.copyOf(options).eofReachedListener(c -> finished.countDown());
        final DatabaseReadChannel channel = incomingChannelManager.createReadChannel(reader, readOptions, collectLegacy, false);
        try {
            finished.await();
        } finally {
            incomingChannelManager.closeChannel(true);
        }
        if (channel.isReadError()) {
            final Throwable cause = channel.readErrorCauseOrNull();
            final String message = ExceptionCauses.hasCauseOfType(cause, StackOverflowError.class)
                ? "Stack overflow while loading objectbase: " : "Failed to load objectbase: ";
            throw new ObjectbaseException(message + reader.debugInfo(), this, cause);
        }
    }

    /**
     * Called last by the factories of file-based objectbases and by the transient one. It leaves
     * the admin state as it is (IDLE, or SLAVE while a channel is read).
     */
    void finishInitialization() throws ObjectbaseException {
        LOGGER.info("objectbase " + uuid + " initialized");
    }

    /**
     * Resets the revision and the oids for a snapshot that is about to be read; with
     * discardCurrentState the roots and the pending state are dropped as well.
     */
    public void prepareForNewRoots(final int lastLNID, final boolean discardCurrentState, final long revisionId) {
        final int lastLnid = Math.max(lastLNID, OIDController.MAX_RESERVED);
        synchronized (this) {
            if (discardCurrentState) {
                roots = newRootsMap();
                writeTxnLocks.clear();
                blockState = BLOCK_NOTHING;
            } else {
                assert roots.isEmpty() : "prepareForNewRoots() expects an objectbase without roots";
            }
            oidController.reset().increaseTo(lastLnid);
            lastGcOid = lastLnid;
            synchronized (revisionLock) {
                if (discardCurrentState) {
                    pendingRevisions.clear();
                }
                currentRevision = new FixedRevision(this, revisionId, lastLnid);
            }
        }
    }

    /**
     * A load context of all objects reachable from the roots (or only the built-ins), used to
     * resolve oids of a received stream and to compact the oids.
     */
    @NotNull
    DatabaseLoadContext createLoadContext(@Nullable final Consumer<Objectbased> unknownObjectHandler, final boolean emptyContext)
            throws ObjectbaseException {
        final DatabaseLoadContext context = new DatabaseLoadContext();
        context.init(oidController.value());
        if (emptyContext) {
            return context;
        }
        try {
            executeRead("create load context of " + uuid, false, () -> {
                final RMap<Integer, BeamableObject> rootsMap = roots;
                context.addNewObject(rootsMap, ROOTS_OID);
                final ObjectGraphIterator objects = new ObjectGraphIterator(rootsMap.values(), AbstractTxn.current(), false, unknownObjectHandler);
                while (objects.hasNext()) {
                    final Object object = objects.next();
                    final int oid = ObjectbaseTrojan._getOid(object);
                    if (oid > 0 && !isTransientObject(oid)) {
                        context.ensureCapacity(oid);
                        context.addNewObject(object, oid);
                    }
                }
            });
        } catch (final ObjectbaseAccessException e) {
            throw new ObjectbaseException("Can't create load context of " + this, this, e);
        }
        return context;
    }

    /**
     * Applies a replicated renaming of oids (slave mode, channel thread) and passes it on to this
     * objectbase's own commit listeners.
     */
    void applyRenamingInstruction(@NotNull final DatabaseLoadContext loadContext, @NotNull final CommitEvent event)
            throws ObjectbaseException, ObjectbaseAccessException, InterruptedException {
        final RenamingInstruction renaming = Objects.requireNonNull(event.renamingInstruction);
        // the change logs are keyed by oid, so nothing may be pending while oids change
        writeThroughAll();
        loadContext.applyRenamingInstruction("applyRenamingInstruction", false, renaming, this);
        publishRenaming(event.revisionId, renaming);
    }

    private void publishRenaming(final long revisionId, @NotNull final RenamingInstruction renaming)
            throws ObjectbaseException, InterruptedException {
        final int lastLnid = Math.max(renaming.maxLnID, OIDController.MAX_RESERVED);
        oidController.reset().increaseTo(lastLnid);
        synchronized (revisionLock) {
            currentRevision = new FixedRevision(this, revisionId, lastLnid);
        }
        notifyCommitListeners(new CommitEvent(uuid, revisionId, lastLnid, renaming), true);
    }

    void addCommitListener(@NotNull final CommitListener listener) {
        commitListeners.add(listener);
    }

    void unregisterWriteChannel(@NotNull final OutgoingWriteChannel channel) {
        commitListeners.remove(channel);
    }

    void updateStatistics(@NotNull final Consumer<? super ObjectbaseStatisticsImpl> updater) {
        synchronized (statistics) {
            updater.accept(statistics);
        }
    }

    // ========== OID GARBAGE COLLECTION ================================================================================

    public void setGcPeriodAsOIDDelta(final int delta) {
        gcPeriodAsOIDDelta = delta;
    }

    /**
     * After a commit: once enough new oids were handed out and nothing runs or is pending, the oids
     * of the reachable objects are compacted and the renaming is sent to the commit listeners as a
     * revision of its own.
     */
    public void runOIDGarbageCollectionIfAppropriate() throws ObjectbaseException, InterruptedException {
        if (isSlaveMode() || isViewerMode() || Txn.currentOrNull() != null
            || oidController.value() - lastGcOid < gcPeriodAsOIDDelta) {
            return;
        }
        synchronized (this) {
            if (gcOngoing || !transactions.isEmpty() || revisionStackSize() > 0) {
                return;
            }
            gcOngoing = true;
        }
        try {
            final RenamingInstruction renaming = createLoadContext(null, false).collectGarbage(this);
            if (renaming != null) {
                publishRenaming(currentRevision.getRevisionID() + 1, renaming);
            }
            lastGcOid = oidController.value();
        } catch (final ObjectbaseAccessException e) {
            throw new ObjectbaseException("OID garbage collection failed for " + this, this, e);
        } finally {
            synchronized (this) {
                gcOngoing = false;
            }
            writeTxnExecutionPlanner.awakeNext();
        }
    }

    /**
     * Checks that no reachable object (transient fields included) still has logged changes once
     * everything possible was written through.
     */
    public void checkAllObjectsForClearedChanges(final boolean strict) throws ObjectbaseException {
        writeThroughPendingRevisions();
        final List<String> withChanges = new ArrayList<>();
        try {
            executeRead("check all objects for cleared changes", false, () -> {
                final ObjectGraphIterator objects = new ObjectGraphIterator(roots.values(), AbstractTxn.current(), true, unknown -> { });
                Object object = roots;
                while (object != null) {
                    if (object instanceof Objectbased && !ReferenceUtil.isBaseSingleton(object)
                        && getChangeManager(object).containsChanges((Objectbased) object)) {
                        withChanges.add(ReferenceUtil.describeObject(object));
                    }
                    object = objects.hasNext() ? objects.next() : null;
                }
            });
        } catch (final ObjectbaseAccessException e) {
            throw new ObjectbaseException("Can't check the objects of " + this, this, e);
        }
        if (!withChanges.isEmpty()) {
            final String message = "objects with uncleared changes in " + this + ": " + withChanges;
            if (strict) {
                throw new ObjectbaseException(message, this);
            }
            LOGGER.warn(message);
        }
    }

    // ========== LIFECYCLE =============================================================================================

    /**
     * Closes the channels and marks the objectbase released. Idempotent and usable on a partly
     * built subclass. The internals stay allocated, so the instance can be prepared for new roots.
     */
    public void doRelease(final boolean relaxedConsistencyChecks, final boolean evenIfReferenceCountsAreNonzero)
            throws ObjectbaseException, IOException {
        final ExceptionCollector collector = new ExceptionCollector()
            // its end of slave mode sets IDLE, so this comes before the final states
            .attempt(() -> incomingChannelManager.closeChannel(true))
            .attempt(() -> writeChannelRegistry.closeAll(false))
            .attempt(() -> {
                if (!evenIfReferenceCountsAreNonzero && getRunningState() != RunningState.NOTHING) {
                    throw new ObjectbaseException("Can't release " + this + ", transactions are still running", this);
                }
            });
        synchronized (this) {
            adminState = SHUTTING_DOWN;
            loadState = NOT_LOADED;
            notifyAll();
        }
        collector.throwCollected();
    }

    /**
     * Writes through what is pending and closes the write channels after their queued events.
     */
    void flush(final boolean relaxedConsistencyChecks) throws IOException {
        try {
            writeThroughPendingRevisions();
        } catch (final ObjectbaseException e) {
            throw new IOException("Can't write through the pending revisions of " + this, e);
        }
        final ObjectIterable<DatabaseChannel> channels = writeChannelRegistry.listChannels();
        writeChannelRegistry.closeAll(true);
        if (!relaxedConsistencyChecks) {
            for (final DatabaseChannel channel : channels) {
                final DatabaseWriteChannel writeChannel = (DatabaseWriteChannel) channel;
                if (writeChannel.isWriteError()) {
                    throw new IOException("Output channel had an exception. " + this + ": " + writeChannel.debugInfo(),
                        writeChannel.writeErrorCauseOrNull());
                }
            }
        }
    }

    @NotNull
    Optional<DirectoryPath> getOwnedDirectory() {
        return Optional.empty();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + uuid + "]";
    }
}
