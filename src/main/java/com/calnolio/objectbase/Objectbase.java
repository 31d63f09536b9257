package com.calnolio.objectbase;

import com.calnolio.base.collection.list.IList;
import com.calnolio.base.io.particle.WParticleTunnel;
import com.calnolio.base.scotty.BeamableObject;
import com.calnolio.base.scotty.underthehood.objectbase.Txn;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.objectbase.locking.LockManager;
import com.calnolio.objectbase.locking.LockOwner;
import com.calnolio.objectbase.txn.ManagedTxn;
import com.calnolio.objectbase.txn.ObjectbaseAccess;
import com.calnolio.objectbase.txn.ObjectbaseAction;
import com.calnolio.objectbase.txn._internal.CallableSubTaskWrapper;
import com.calnolio.objectbase.txn._internal.RunnableSubTaskWrapper;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * <p>
 * The objectbase, the database where beamables are stored. Access to the objectbase is controlled by transactions.
 */
@EnhancedBySuperJava
public interface Objectbase extends com.calnolio.base.scotty.underthehood.objectbase.Objectbase, AutoCloseable {

  /**
   * Returns the objectbase of the currently running {@link Txn}. This
   * method can be compared to {@link Txn#current()} and can by used within any objectbase action.
   */
  static @NotNull Objectbase current() {
    // Valid only inside a running transaction; use currentOrNull where there may be none. The cast
    // requires that transaction's objectbase to implement this interface.
    return (Objectbase) Txn.current().objectbase();
  }

  static @Nullable Objectbase currentOrNull() {
    // Returns null when no transaction is current, instead of depending on Txn.current().
    final @Nullable Txn txn = Txn.currentOrNull();
    return (Objectbase) (txn != null ? txn.objectbase() : null);
  }

  // ========== DatabaseChannel ========================================================================================
  /**
   * Opens a channel that writes the data of this database into the tunnel and returns that channel.
   *
   * @return the new channel
   */
  @NotNull DatabaseWriteChannel writeDatabaseChannel(@NotNull WParticleTunnel tunnel,
                                                     @NotNull WriteChannelOptions writeChannelOptions) throws ObjectbaseException, InterruptedException;

  /**
   * @return list of open channels
   */
  @NotNull IList<DatabaseChannel> getOpenDatabaseChannels();

  /**
   * Writes the objectbase into the given tunnel.
   */
  void beam(@NotNull WParticleTunnel tunnel) throws ObjectbaseException, InterruptedException;

  // ========== ACCESS =================================================================================================

  boolean isReadOnly();

  /**
   * @return the current revision id
   */
  long getCurrentRevisionID();

  @NotNull <T extends BeamableObject> T getRoot(final int rootID);

  /**
   * @return the root or null if it is not set
   * @see #getRoot(int)
   */
  @Nullable <T extends BeamableObject> T getRootOrNull(final int rootID);

  /**
   * Sets a root instance into this objectbase.
   */
  void addRoot(final int rootID, @NotNull BeamableObject root);

  // ========== TRANSACTION ============================================================================================

  /**
   * Executes the access within a write transaction.
   */
  <E> E executeWrite(@NotNull String name, @NotNull ObjectbaseAccess<E> objectbaseAccess) throws ObjectbaseAccessException, ObjectbaseException, ObjectbaseTimeoutException, InterruptedException;

  /**
   * Executes the action within a write transaction.
   */
  void executeWrite(@NotNull String name, @NotNull ObjectbaseAction objectbaseAction) throws ObjectbaseAccessException, ObjectbaseException, ObjectbaseTimeoutException, InterruptedException;

  /**
   * Executes the action within a write transaction.
   */
  void executeWrite(@NotNull String name, @Nullable LockOwner lockOwner, @NotNull ObjectbaseAction objectbaseAction) throws ObjectbaseAccessException, ObjectbaseException, ObjectbaseTimeoutException, InterruptedException;

  /**
   * Executes the access within a read transaction.
   */
  <E> E executeRead(@NotNull String name, @NotNull ObjectbaseAccess<E> objectbaseAccess) throws ObjectbaseAccessException, ObjectbaseException;

  /**
   * Executes the action within a read transaction.
   */
  void executeRead(@NotNull String name, @NotNull ObjectbaseAction objectbaseAction) throws ObjectbaseAccessException, ObjectbaseException, InterruptedException;

  /**
   * Every call creates a new builder, so builders are never shared between callers.
   */
  static @NotNull ParallelAction parallelActionBuilder() {
    return new ParallelAction();
  }

  /**
   * Every call creates a new builder. The element type E is fixed per builder.
   */
  static @NotNull <E> ParallelAccess<E> parallelAccessBuilder() {
    return new ParallelAccess<>();
  }

  /**
   * Releases the objectbase.
   */
  void release(boolean force) throws ObjectbaseException, IOException;

  /**
   * Lock manager for this objectbase; a LockOwner can be passed to executeWrite.
   */
  @NotNull LockManager lockManager();

  /**
   * Unlike startWriteTxn, this declares neither InterruptedException nor
   * ObjectbaseTimeoutException, so callers need not handle those.
   */
  @NotNull ManagedTxn startReadTxn(@NotNull String name) throws ObjectbaseException;

  @NotNull ManagedTxn startWriteTxn(@NotNull String name) throws ObjectbaseException, InterruptedException, ObjectbaseTimeoutException;

  // ========== STATISTICS =============================================================================================

  /**
   * Reads the statistics.
   */
  <T> T readStatistics(@NotNull Function<ObjectbaseStatistics, T> reader);

  /**
   * Modifies the statistics.
   */
  void modifyStatistics(@NotNull Consumer<ObjectbaseStatistics> modifier);

  @NotNull ObjectbaseManagement management();

  /**
   * Narrows AutoCloseable's "throws Exception" to IOException and ObjectbaseException, so
   * try-with-resources only has to handle these two.
   */
  @Override
  void close() throws IOException, ObjectbaseException;

  // ========== TASKS ==================================================================================================

  /**
   * Wraps the task into a {@link RunnableSubTaskWrapper}.
   */
  static @NotNull Runnable wrap(@NotNull Runnable runnable) {
    // Creates a new wrapper on every call; wrapping an already wrapped task nests the wrappers.
    return new RunnableSubTaskWrapper(runnable);
  }

  /**
   * Wraps the task into a {@link CallableSubTaskWrapper}.
   */
  static @NotNull <T> Callable<T> wrap(@NotNull Callable<T> callable) {
    // Callable counterpart of wrap(Runnable). It also creates a new wrapper per call.
    return new CallableSubTaskWrapper<>(callable);
  }

}
