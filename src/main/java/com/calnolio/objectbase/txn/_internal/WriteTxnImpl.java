package com.calnolio.objectbase.txn._internal;

import com.calnolio.base.collection.ChangeEventReplication;
import com.calnolio.base.collection.list.IListBuilder;
import com.calnolio.base.collection.list.WList;
import com.calnolio.base.io.particle.ParticleTunnels;
import com.calnolio.base.scotty.Scotty;
import com.calnolio.base.scotty.Transporter;
import com.calnolio.base.scotty.TransporterSettings;
import com.calnolio.base.scotty.underthehood.objectbase.ObjectbaseTrojan;
import com.calnolio.base.scotty.underthehood.objectbase.Objectbased;
import com.calnolio.base.sugar.Checks;
import com.calnolio.base.sugar.ShouldNeverHappenException;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.base.superjava.Open;
import com.calnolio.objectbase.ObjectbaseException;
import com.calnolio.objectbase.ObjectbaseStates;
import com.calnolio.objectbase.OnCommitListener;
import com.calnolio.objectbase.TransactionDetails;
import com.calnolio.objectbase._changes.ChangeElement;
import com.calnolio.objectbase._internal.AbstractObjectbase;
import com.calnolio.objectbase._internal.MutableChangeManager;
import com.calnolio.objectbase._internal.Revision;
import com.calnolio.objectbase.locking.LockOwner;
import com.calnolio.objectbase.locking.Lockable;
import com.calnolio.objectbase.locking.LockingException;
import com.calnolio.objectbase.txn.WriteTxn;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A write transaction on the objectbase. It hands out object identifiers, also
 * referred to as lnIDs, and records the objects changed within the transaction.
 */
@Open
@EnhancedBySuperJava
public class WriteTxnImpl<E> extends AbstractTxn<E> implements WriteTxn {

    /**
     * Holds the highest lnID handed out so far. begin() seeds it with the base revision's last
     * lnID, and nextLnid() increments before returning. With a base of 100, the first new object
     * gets 101.
     */
    private final AtomicInteger lnidCounter = new AtomicInteger(0);
    /**
     * Every change to the counter checks this state first. INVALID before begin() and after
     * clearChanges(), WRITABLE while lnIDs may be handed out, READABLE once frozen.
     */
    private volatile LnidState lnidState;
    /**
     * Indicates the validity of transactional values for the nextLNID value.
     */
    @EnhancedBySuperJava
    enum LnidState {
        //this state is used before begin and after the changes were cleared
        INVALID,
        //this state is set when the transaction begins; new lnIDs may be handed out
        WRITABLE,
        //in this state the lnID counter may be read but no longer advanced
        READABLE
    }

    //start lnid of the transaction.
    private int startLnid=-1;

    /**
     * Keyed by object identifier. Each identifier may map to only one object instance.
     */
    private final Map<Integer, Objectbased> changedObjects = new HashMap<>();
    /**
     * Set by the first clearChanges() call, so the clearing runs at most once.
     */
    private final AtomicBoolean invalidated = new AtomicBoolean(false);
    /**
     * Listeners are matched by identity, so two listeners that are equal but distinct keep
     * separate event lists.
     */
    private final Map<OnCommitListener, WList<ChangeEventReplication>> commitListenerEvents = new IdentityHashMap<>();

    /**
     * The revision written by this transaction
     */
    private WriteRevision revision;

    @Nullable
    private final ExecutionPriority executionPriority;
    @Nullable private final LockOwner lockOwner;
    final boolean silent;

    public WriteTxnImpl(@NotNull AbstractObjectbase objectbase, @NotNull OperationExecutionContext<E> operationExecutionContext, final long txnId) throws ObjectbaseException {
        super(objectbase, operationExecutionContext, txnId);
        lnidState = LnidState.INVALID;

        this.executionPriority = operationExecutionContext.getExecutionPriority();
        this.lockOwner = operationExecutionContext.getLockOwner();
        this.silent = operationExecutionContext.isSilentTransaction();
    }

    /**
     * @return The running transaction
     */
    @NotNull
    public static WriteTxnImpl<?> currentWriteTxn() {
        return (WriteTxnImpl<?>) AbstractTxn.current();
    }

    
    /**
     * @return the execution priority of this transaction, if any.
     */
    @Override
    @Nullable
    public final ExecutionPriority getPriority() {
        return executionPriority;
    }

    /**
     * This Method acquires a shared lock, meaning writes can be performed in multiple parallel WriteTxns
     * and have to protect against modifications in multiple threads themselves.
     */
    @Override
    protected void acquireDataLockForExecution() {
        // false requests the shared data lock. writeThrough() takes it with true.
        objectbase().acquireDataLock(false);
    }

    /**
     * Releases a shared lock from the ExecutionLock.
     */
    @Override
    protected void releaseDataLockForExecution() {
        objectbase().releaseDataLock(false);
    }

    @Override
    @NotNull
    public final Revision getRevision() {
        return revision;
    }

    @NotNull
    @Override
    public TransactionDetails.TransactionType type() {
        return isChannelTransaction() ? TransactionDetails.TransactionType.CHANNEL_WRITE : TransactionDetails.TransactionType.WRITE;
    }

    @Override
    public final int newTransientInstance(Objectbased transientObject) {
        return objectbase.newTransientInstance();
    }


    /**
     * Hands out a new lnID.
     *
     * @return the number of the object
     */
    public final int newInstanceForLegacyCodeObjects() {
        return nextLnid();
    }

    /**
     * Only raises the counter, so calls with a value at or below the counter return without
     * effect. The value must not be below startLnid.
     */
    public final void adjustLnIDForReplication(final int lnID) {
        assert objectbase.isSlaveMode();
        Checks.checkState(lnID >= startLnid, "adjustLnIDForReplication() called for %s, but the transactions start value is %s", lnID, startLnid);
        //nothing to do if the lnID is already known.
        if (lnidCounter.get() >= lnID) {
            return;
        }

        if (lnidState != LnidState.WRITABLE) {
            throw new ShouldNeverHappenException("checkLockAndRegisterChange(): tried to modify non-writable nextLNID value");
        }
        lnidCounter.set(lnID);
    }

    public final void beginning() {
        assert getTxnState() == ObjectbaseStates.TxnState.IDLE : "Can't begin transaction that is not IDLE!";
        setTxnState(ObjectbaseStates.TxnState.BEGINNING);
    }

    @Override
    public final void begin() {
        super.begin();

        // continue from the last lnid of the base revision
        final Revision baseRevision = getBaseRevision();
        // The counter is seeded before the state becomes WRITABLE, so nothing can hand out an lnID
        // from a stale value.
        startLnid = baseRevision.getLastLNID();
        lnidCounter.set(startLnid);
        lnidState = LnidState.WRITABLE;

        // The revision written here is always one past the base, e.g. base 41 gives 42.
        revision = new WriteRevision(baseRevision.getRevisionID() + 1);
    }

    /**
     * If requested, registers the target object as changed in this transaction and updates the
     * change time of the revision.
     * <br>
     * It also checks if the targetObject is locked by another owner.
     * If so, an {@link IllegalStateException} wrapping the {@link LockingException} will be thrown.
     *
     * @param targetObject beamable object to be marked as changed
     * @param register true, if the change to the targetObject should be registered
     */
    @Override
    public final void checkLockAndRegisterChange(@NotNull final Objectbased targetObject, final boolean register) {
        Checks.checkState(running(), "Write Transaction already committed!");

        if(register) {
            // Updated before the state and identifier checks, so the time moves even if one of
            // them throws.
            this.revision.lastChangeTime = System.currentTimeMillis();

            final int oid = ObjectbaseTrojan._getOid(targetObject);
            assert oid != 0;
            if (lnidState != LnidState.WRITABLE && lnidState != LnidState.READABLE) {
                throw new ShouldNeverHappenException("checkLockAndRegisterChange(): nextLNIDValidityState is not TxnNextLNIDState.WRITABLE or TxnNextLNIDState.READABLE as expected");
            }
            // An object may only be registered once its identifier has been handed out or adjusted
            // into range. With a counter of 105, oid 106 is rejected.
            if (oid>lnidCounter.get()) {
                throw new ShouldNeverHappenException(
                        "checkLockAndRegisterChange(): object identifier of object "+oid+" is larger than highest known object identifier "+lnidCounter.get());
            }

            // Registering the same instance twice is allowed. A different instance under the same
            // oid fails the check.
            Object previous = this.changedObjects.put(oid, targetObject);
            Checks.checkState(previous == null || previous == targetObject, "added changes for different object!");
        }
        // Runs even when register is false, so lock conflicts are reported for unregistered
        // changes too.
        checkNotLockedByOthers(targetObject, false);
    }

    /**
     * This method removes the change information of {@code targetObject} from the change log.
     * If the {@code targetObject} has not been marked as modified then nothing is removed.
     * If {@code targetObject} has been marked as modified, then the change information in the change log is removed
     * so the changes to {@code targetObject} are not persisted after the current transaction.
     *
     * @param targetObject beamable object to be removed from the change log
     *
     */
    @Override
    public final void deRegisterChange(@NotNull final Objectbased targetObject) {
        Checks.checkState(running(), "Write Transaction already committed!");

        // The change time moves even if the object was never registered.
        this.revision.lastChangeTime = System.currentTimeMillis();

        Object wasHere = changedObjects.remove(ObjectbaseTrojan._getOid(targetObject));
        Checks.checkState(wasHere == null || wasHere == targetObject, "removed changes for different object!");
    }

    public final boolean isChanged(@NotNull final Object o){
        return changedObjects.containsKey(ObjectbaseTrojan._getOid(o));
    }

    /**
     * Checks if the given object is new with respect to the start of this transaction.
     *
     * @param obj the object to test
     * @return true, if the object's identifier is above the start lnID of this transaction
     * or the object is not objectbased.
     */
    @Override
    public boolean isNewObject(@NotNull final Objectbased obj) {
        // With startLnid 100, oid 101 counts as new and oid 100 does not.
        return ObjectbaseTrojan._getOid(obj) > startLnid || !obj._isObjectbased();
    }

    @Override
    public final boolean isLockedByOtherOwner(@NotNull final Lockable o) {
        try {
            // The lock check signals a conflict only by throwing, which is turned into a boolean
            // here.
            objectbase.lockManager().checkLockedByOtherOwner(o, lockOwner, false);
            return false;
        } catch (LockingException e) {
            return true;
        }
    }

    public final void registerChangeEvent(@NotNull OnCommitListener listener, @NotNull ChangeEventReplication changeEvent) {
        // Events are only collected here. They are fired per listener in
        // pushLocalObjectChangeEvents().
        commitListenerEvents.computeIfAbsent(listener, l -> WList.of()).inject(changeEvent);
    }

    /**
     * Freezes the lnID counter: it can still be read but no new lnIDs are handed out.
     */
    public final void blockOIDChanges() {
        // After this, nextLnid() and adjustLnIDForReplication() above the counter throw, while
        // getLastLNID() still works.
        lnidState = LnidState.READABLE;
    }

    /**
     * Hands out a new object identifier; not allowed in slave mode.
     */
    final int newObjectIdentifierForReplication() {
        assert !objectbase.isSlaveMode() : "no object identifier creation in slave mode";

        return nextLnid();
    }

    @Override
    protected void setCurrentRevision() {
        if (lnidState != LnidState.WRITABLE && lnidState != LnidState.READABLE) {
            throw new ShouldNeverHappenException(
                    "setCurrentRevision(): nextLNIDValidityState is not TxnNextLNIDState.WRITABLE or TxnNextLNIDState.READABLE as expected.");
        }
        if (!silent) {
            // Hands the range of lnIDs used by this transaction, from startLnid to the counter, to
            // the oid controller. Silent transactions skip this and do not publish their revision.
            objectbase.oidController.moveFromTo(startLnid, lnidCounter.get());
        }
        // Freezes the counter before the revision becomes current, so its last lnID cannot change
        // afterwards.
        lnidState = LnidState.READABLE;
        if (!silent) {
            objectbase.setCurrentRevision(getRevision());
        }
    }

    @NotNull
    @Override
    protected final CommitEvent preCommit() throws IOException {
        registerWithObjectbase();
        // Fails if called before begin() or after clearChanges().
        if (lnidState == LnidState.INVALID) {
            throw new ShouldNeverHappenException("preCommit(): tried to read invalidated nextLNID value");
        }
        IListBuilder<ChangeElement> changes = IListBuilder.of();
        // With no registered objects the commit event carries an empty change list.
        if (!changedObjects.isEmpty()) {
            doLog(changes);
        }
        // The counter value is published as the last lnID of this revision.
        return new CommitEvent(identifier(), objectbase().uuid(), revision.revisionId,
                changes.build(), lnidCounter.get(), getName());
    }

    @Override
    protected void pushLocalObjectChangeEvents() {
        commitListenerEvents.forEach((listener, events) -> events.forEach(listener::fire));
    }


    void doLog(@NotNull final IListBuilder<ChangeElement> changes) throws IOException {
        // When commit listeners are not notified, no change elements are produced and the change
        // list stays empty.
        if (notifiesCommitListeners == false) {
            return;
        }
        final OidAssigningReferenceHandler oidAssigner = new OidAssigningReferenceHandler(this);
        try {
            // Iterates over a snapshot, so changes to changedObjects during beaming cannot break
            // the loop.
            for (Objectbased target : new ArrayList<>(changedObjects.values())) {
                assert target._isObjectbased() : "found changes for non-objectbased object";
                int oid = ObjectbaseTrojan._getOid(target);
                // Transient objects are reset rather than logged and produce no change element.
                if (objectbase.isTransientObject(oid)) {
                    target.o_initTransientContent();
                    continue;
                }
                MutableChangeManager changeManager = objectbase().getChangeManager(target);
                final HugeBuffer hugeBuffer = HugeBuffer.create(objectbase().hugeBufferPerBufferCapacity);

                // each changed object is beamed through its own transporter into its own buffer
                try (final Transporter transporter = Scotty.newTransporter(TransporterSettings
                                .ofNewestVersion(TransporterSettings.Encoding.BINARY)
                                .withReferenceHandlerSupplier(() -> oidAssigner),
                        ParticleTunnels.write(hugeBuffer))) {
                    // Each object gets a fresh buffer and transporter. All of them share one oid
                    // assigner, so its bindings span the whole commit.
                    objectbase.applyLimitAndEvaluate(transporter, () -> {
                        transporter.startObjectGraph();
                        transporter.beamValue(writer -> {
                            changeManager.beamChanges(target, getRevision(), this, writer);
                        });
                        transporter.endObjectGraph();
                    });
                }
                changes.inject(new ChangeElement(ObjectbaseTrojan._getOid(target), hugeBuffer));
            }
            oidAssigner.verifySoloBindings();
        } catch (RuntimeException | Error | IOException e) {
            oidAssigner.restoreOids();
            throw e;
        }
    }


    @Override
    final void clearChanges() {
        // only the first call clears the changes
        if (invalidated.getAndSet(true)) {
            return;
        }
        try {
            // Invalidated first, so getLastLNID() and preCommit() fail from here on, even if
            // clearing below throws.
            lnidState = LnidState.INVALID;
            for (Map.Entry<Integer, Objectbased> change : changedObjects.entrySet()) {
                final Objectbased target = change.getValue();
                objectbase().getChangeManager(target).clearChanges(target, revision);
            }
            changedObjects.clear();
        } catch (RuntimeException re) {
            // invalidated stays true, so a later call will not retry a clearing that failed
            // partway.
            AbstractObjectbase.LOGGER.error("Throwing exception from clearChanges(): ", re);
            throw re;
        }
    }


    /**
     * @return an unused lnID
     */
    private int nextLnid() {
        Checks.checkState(running(), "WriteTransaction is not running! BeamableObject creation is only allowed during running WriteTransactions!");
        if (lnidState != LnidState.WRITABLE) {
            throw new ShouldNeverHappenException("newInstance(): tried to modify non-writable nextLNID value");
        }
        // Refuses to hand out an lnID at Integer.MAX_VALUE, so the increment never wraps to a
        // negative value.
        Checks.checkState(lnidCounter.get() != Integer.MAX_VALUE, "lnIDs exceeded in WriteTxnImpl");
        return lnidCounter.incrementAndGet();
    }

    private void checkNotLockedByOthers(@NotNull final Object targetObject, boolean pauseOwnWrites) {
        if (!(targetObject instanceof Lockable)) {
            return;
        }

        try {
            objectbase.lockManager().checkLockedByOtherOwner((Lockable) targetObject, lockOwner, pauseOwnWrites);
        } catch (LockingException e) {
            // Callers get an unchecked IllegalStateException that carries the LockingException as
            // its cause.
            throw new IllegalStateException(e);
    }
    }

    /**
     * Encapsulates WriteTxnImpl-specific implementation details of {@link Revision}.
     */
    @EnhancedBySuperJava
    private final class WriteRevision implements Revision {

        private final long revisionId;//the revision id of the *current transaction*

        /**
         * The time when this transaction performed or initiated the last object update
         */
        private long lastChangeTime;

        /**
         * Makes writeThrough() idempotent. It is set in the finally block, so even a failed
         * attempt is not repeated.
         */
        private volatile boolean writtenThrough;

        private WriteRevision(final long revision) {
            this.revisionId = revision;
            this.lastChangeTime = 0;
            this.writtenThrough = false;
        }

        @Override
        public int getLastLNID() {
            Checks.checkState(lnidState != LnidState.INVALID, "getLastLNID(): tried to read invalidated nextLNID value");
            return lnidCounter.get();
        }

        @Override
        public long getRevisionID() {
            return revisionId;
        }

        @Override
        public long getLastChangeTime() {
            return lastChangeTime;
        }

        @Override
        public void writeThrough() throws ObjectbaseException {
            assert getTxnState() == ObjectbaseStates.TxnState.DONE : "expected transaction state of '"+getName()+"' to be "+ObjectbaseStates.TxnState.DONE.name()+" but was "+getTxnState();
            if (writtenThrough)
                return;

            Checks.checkState(objectbase.isLoadingOrLoaded(), "Cannot perform writeThrough() because database is not yet loaded or no longer loaded due to a shutdown "+objectbase);

            registerToThread();

            try {
                // The exclusive data lock keeps shared-lock writers out while changes are written
                // through.
                objectbase.acquireDataLock(true);
                try {
                    for (Map.Entry<Integer, Objectbased> entry : changedObjects.entrySet()) {
                        final Objectbased target = entry.getValue();
                        objectbase.getChangeManager(target).writeThrough(target, this);
                    }
                    // Cleared only after every object was written. On failure the entries remain,
                    // but writtenThrough still blocks another attempt.
                    changedObjects.clear();
                } finally {
                    objectbase.releaseDataLock(true);
                }
            } catch (Exception e) {
                // Any failure while writing through blocks all transactions of the objectbase.
                throw TxnBlockHandler.blockAllTransactions(objectbase, e);
            } finally {
                writtenThrough = true;
                deRegisterFromThread();
            }

        }

        @Override
        @NotNull
        public Revision getBaseRevision() {
            return WriteTxnImpl.this.getBaseRevision();
        }

        @Override
        public String toString() {
            return "WriteRevision["+revisionId+"] LastChangeTime: "+ lastChangeTime;
        }

        @Override
        @NotNull
        public AbstractObjectbase objectbase() {
            return WriteTxnImpl.this.objectbase();
        }

        @Override
        public int compareTo(@NotNull final Revision o) {
            assert this.objectbase().equals(o.objectbase()) : "compared revisions of different Objectbases";
            // Revisions are ordered by revision id only.
            return Long.compare(this.revisionId, o.getRevisionID());
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            final WriteRevision that = (WriteRevision) o;
            // Equality is the revision id, so two WriteRevisions with the same id are equal
            // regardless of change time.
            return revisionId == that.revisionId;
        }

        @Override
        public int hashCode() {
            // Same result as Long.hashCode(revisionId), which keeps it consistent with equals().
            return (int) (this.revisionId ^ (this.revisionId >>> 32));
        }
    }
    //end of class WriteRevision

}
