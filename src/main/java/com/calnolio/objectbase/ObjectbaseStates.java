package com.calnolio.objectbase;

import com.calnolio.base.superjava.EnhancedBySuperJava;

/** Access to objectbase states. */
@EnhancedBySuperJava
public final class ObjectbaseStates {

  /** The loading state of the objectbase. */
  @EnhancedBySuperJava
  public enum LoadState {
    /** The objectbase is not loaded. */
    NOT_LOADED,

    /** The objectbase is being loaded. */
    LOADING,

    /** The objectbase is loaded. */
    LOADED
  }

  /**
   * Aggregation of all running transactions in order to distinguish between <em>no transaction
   * currently running</em>, <em>read running</em>, <em>write (only)</em> transaction currently
   * running - and finally <em>read and write</em>.
   */
  @EnhancedBySuperJava
  public enum RunningState {

    /** There is no transaction running. */
    NOTHING,

    /** There are open read transaction but no open write transaction. */
    READ_ONLY,

    /** There is open write transaction but no open read transaction. */
    WRITE_ONLY,

    /** There is open write transaction and at least one open read transaction. */
    READ_AND_WRITE
  }

  /**
   * Administrative phase of an objectbase. Its LOADING is a constant separate from
   * LoadState.LOADING, and SLAVE is one of its phases here rather than a lifecycle step.
   */
  @EnhancedBySuperJava
  public enum AdminState {

    /** nothing is currently running */
    IDLE,

    /** the creating of an objectbase is currently running */
    CREATING,

    /** the loading of an objectbase is currently running */
    LOADING,

    /** either loading or creating was finished */
    INITIALIZATION_FINISHED,

    /** the objectbase runs as a slave */
    SLAVE,

    /** the closing of an objectbase is currently running */
    SHUTTING_DOWN
  }

  /** The current result of checking in a new transaction. */
  @EnhancedBySuperJava
  public enum BlockState {

    /** Read and write transactions are blocked. */
    BLOCK_ALL,

    /** Write transactions are blocked. */
    BLOCK_WRITE,

    /** No transactions are blocked. */
    BLOCK_NOTHING
  }

  /** Lifecycle states of transactions. */
  @EnhancedBySuperJava
  public enum TxnState {

    /** The state such as it is before a transaction {@code begin} is called. */
    IDLE,

    /** The {@code begin} has started. */
    BEGINNING,

    /** The state after a transaction {@code begin} has been called. */
    RUNNING,

    /** This transaction has been suspended - and not resumed, yet. */
    SUSPENDED,

    /** The transaction has been ended. */
    DONE
  }
}
