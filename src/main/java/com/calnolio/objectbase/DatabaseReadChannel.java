package com.calnolio.objectbase;

import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.base.time.LocalDateTimeInMillis;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A channel for reading objectbase data.
 *
 * @see Objectbase#getOpenDatabaseChannels()
 * @see DatabaseChannel#isWriteChannel()
 */
@EnhancedBySuperJava
public interface DatabaseReadChannel extends DatabaseChannel {
  /**
   * Listener invoked after the snapshot transfer is completed.
   */
  @EnhancedBySuperJava
  interface SnapshotTransferFinishedListener {
    /**
     * @throws Exception abort and cancel processing
     */
    void notify(@NotNull ChannelParameter channelParameter) throws Exception;
  }

  /**
   * Listener invoked after the channel EOF is reached.
   */
  @EnhancedBySuperJava
  interface EofReachedListener {
    /**
     * @throws Exception abort and cancel processing
     */
    void notify(@NotNull ChannelParameter channelParameter) throws Exception;
  }

  /**
   * Listener which is invoked if an error occurs during reading data from channel.
   */
  @EnhancedBySuperJava
  interface DatabaseReadErrorListener {
    /**
     * @throws Exception abort and cancel processing
     */
    void notify(@NotNull ChannelParameter channelParameter, @Nullable Throwable throwable) throws Exception;
  }

  /**
   * Listener invoked after a commit has been read.
   */
  @EnhancedBySuperJava
  interface CommitEventListener {
    /**
     * @throws Exception abort and cancel processing
     */
    void notify(@NotNull ChannelParameter channelParameter) throws Exception;
  }

  /**
   * Listener which is invoked if an error occurs during processing the commit.
   */
  @EnhancedBySuperJava
  interface CorruptCommitEventListener {
    /**
     * Unlike the other listeners, this one declares no checked exception, so it has no way to
     * abort processing by throwing one.
     */
    void notify(@NotNull ChannelParameter channelParameter);
  }

  /**
   * Parameter which is passed to listeners. It holds information about the last read transaction and the channel.
   */
  @EnhancedBySuperJava
  interface ChannelParameter {
    /** @return last read transaction id */
    long lastReadTransactionID();

    /** @return null if no TX was transferred, yet */
    @Nullable String lastReadTransactionName();

    /** @return null if no TX was transferred, yet */
    @Nullable LocalDateTimeInMillis lastReadTransactionTime();

    /**
     * Listeners receive this parameter after the snapshot, after EOF, after commits and on errors.
     * This flag tells them whether the EOF mark has already been read.
     */
    boolean eofEventReceived();
  }

  /**
   * Outer state of channel.
   */
  @EnhancedBySuperJava
  enum State {
    /** Channel has started the snapshot transfer */SNAPSHOT_TRANSFER_STARTED,
    /** Channel has finished the snapshot transfer */SNAPSHOT_TRANSFER_FINISHED,
    /** Channel has read an EOF mark */EOF_REACHED}

  /**
   * @return current state of channel.
   */
  @NotNull State getChannelState();

  /**
   * Polling counterpart to DatabaseReadErrorListener. The listener gets a nullable Throwable, so
   * an error may be reported without a cause.
   */
  boolean isReadError();

  @Nullable Throwable readErrorCauseOrNull();

}
