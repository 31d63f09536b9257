package com.calnolio.objectbase;

import com.calnolio.base.superjava.EnhancedBySuperJava;

import org.jetbrains.annotations.NotNull;

/**
 * A channel for transmitting objectbase data.
 * With the {@link #isWriteChannel()} you can identify if it is a {@link DatabaseReadChannel} for reading objectbase data or
 * a {@link DatabaseWriteChannel} for writing data to an {@link WParticleTunnel}.
 *
 *
 * @see Objectbase#getOpenDatabaseChannels()
 * @see Objectbase#writeDatabaseChannel(WParticleTunnel, WriteChannelOptions)
 */
@EnhancedBySuperJava
public interface DatabaseChannel extends AutoCloseable {

  /**
   * Closes the channel. Note that write channels may finish writing the snapshot which can take a long time.
   */
  void close(boolean waitForWriteFinished);

  /**
   * Closes the channel and waits until writing is finished.
   */
  @Override
  default void close() {
    // Blocks until a write channel has finished its snapshot, which can take long. Call
    // close(false) to avoid waiting.
    close(true);
  }

  /**
   * @return true if the channel writes data to a {@link WParticleTunnel}, in this case objectbase data is read from the channel.
   */
  boolean isWriteChannel();

  /**
   * @return the related {@link Objectbase}
   */
  @NotNull Objectbase objectbase();

  @NotNull String debugInfo();

}
