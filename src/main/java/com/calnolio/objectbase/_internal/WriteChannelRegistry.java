/*
 * Keeps the open outgoing write channels of one Objectbase, keyed by channel ID, and synchronizes
 * every map access on the map itself. A channel is added by openChannel once its constructor
 * returns, and leaves the map when its close() calls removeChannel.
 */
package com.calnolio.objectbase._internal;

import com.calnolio.base.collection.iterate.ObjectIterable;
import com.calnolio.base.collection.list.WList;
import com.calnolio.base.collection.map.WMap;
import com.calnolio.base.sugar.Checks;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.objectbase.DatabaseChannel;
import com.calnolio.objectbase.DatabaseWriteChannel;
import com.calnolio.objectbase.WriteChannelOptions;

import org.jetbrains.annotations.NotNull;

/**
 * A registry for all write channels opened.
 */
@EnhancedBySuperJava
final class WriteChannelRegistry {
  @NotNull private final AbstractObjectbase   objectbase;
  private final WMap<String, OutgoingWriteChannel> channels;

  WriteChannelRegistry(@NotNull final AbstractObjectbase objectbase) {
    this.objectbase = objectbase;
    channels = WMap.of();
  }

  @NotNull
  DatabaseWriteChannel openChannel(@NotNull final SnapshotWriter snapshotWriter, @NotNull final WriteChannelOptions options) throws InterruptedException {
    synchronized (channels) {
      Checks.checkState(!channels.containsKey(options.channelId), "Channel ID %s is already in use", options.channelId);
    }

    // Built outside the lock because the constructor waits for the snapshot header; if it throws,
    // nothing is put into the map.
    OutgoingWriteChannel channel = new OutgoingWriteChannel(this, objectbase, snapshotWriter, options);
    
    synchronized (channels) {
      channels.force(options.channelId, channel);
    }
    return channel;
  }

  void closeAll(final boolean sendQueuedEvents) {
    WList<OutgoingWriteChannel> toBeClosed;
    synchronized (channels) {
      // Copied under the lock and closed outside it, because each close() calls removeChannel,
      // which changes the map.
      toBeClosed = WList.ofAll(channels.values());
    }
    toBeClosed.forEach(s -> {
      s.close(sendQueuedEvents);
    });
  }

  void removeChannel(@NotNull final String channelId) {
    synchronized (channels) {
      channels.extract(channelId);
    }
  }

  @NotNull
  ObjectIterable<DatabaseChannel> listChannels() {
    // Returns a copy, so callers can iterate while channels open or close.
    WList<DatabaseChannel> all = WList.of();
    synchronized (channels) {
      channels.forEach(entry -> {
        all.inject(entry.value());
      });
    }
    return all;
  }
}
