package com.calnolio.objectbase;

import com.calnolio.base.superjava.EnhancedBySuperJava;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A channel for writing objectbase data.
 *
 * @see Objectbase#getOpenDatabaseChannels()
 * @see DatabaseChannel#isWriteChannel()
 */
@EnhancedBySuperJava
public interface DatabaseWriteChannel extends DatabaseChannel {
  /**
   * Interface is called when sending of the snapshot is finished.
   */
  @EnhancedBySuperJava
  interface SnapshotTransferFinishedListener {
    /**
     * @throws Exception abort and cancel processing
     */
    void notify(@NotNull ChannelParameter channelParameter) throws Exception;
  }

  /**
   * Interface is called when an error occurs while writing to the channel.
   */
  @EnhancedBySuperJava
  interface DatabaseWriteErrorListener {
    /**
     * @throws Exception abort and cancel processing
     */
    void notify(@NotNull ChannelParameter channelParameter, @Nullable Exception e) throws Exception;
  }

  /**
   * Parameter which is passed to listeners.
   */
  @EnhancedBySuperJava
  interface ChannelParameter {
  }

  /**
   * Outer state of channel.
   */
  @EnhancedBySuperJava
  enum State {
    /** Channel has started the snapshot transfer */SNAPSHOT_TRANSFER_STARTED,
    /** Channel has finished the snapshot transfer */SNAPSHOT_TRANSFER_FINISHED
  }

  /**
   * @return current state of channel.
   */
  @NotNull State getChannelState();

  /**
   * Polling counterpart to DatabaseWriteErrorListener. That listener receives an Exception, while
   * the cause kept here is a Throwable. Unlike read channels, the write channel's states have no
   * EOF state.
   */
  boolean isWriteError();

  @Nullable Throwable writeErrorCauseOrNull();

  /**
   * @return amount of written bytes, at the time when calling this the current value is returned.
   */
  long getWrittenBytes();

}
