/*
 * Holds the settings a database write channel is opened with: a fixed channel id, listeners for
 * snapshot transfer completion and write errors, and an optional crypto factory for the objectbase
 * file. Setters change the instance and return it for chaining. Accessors expose the listener
 * lists typed as read-only RList. The two copy methods differ only in whether the channel id is
 * kept or a fresh one is generated.
 */
package com.calnolio.objectbase;

import com.calnolio.base.collection.list.RList;
import com.calnolio.base.collection.list.WList;
import com.calnolio.base.crypto.CryptoFactory;
import com.calnolio.base.superjava.EnhancedBySuperJava;

import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@EnhancedBySuperJava
public final class WriteChannelOptions {

    /**
     * Fixed at construction. of() without arguments and copyWithRandomChannelId fill it from
     * generateChannelId, while copyOf carries the existing id over unchanged.
     */
    public final String channelId;

    private final WList<DatabaseWriteChannel.SnapshotTransferFinishedListener> snapshotTransferFinishedListeners = WList.of();

    private final WList<DatabaseWriteChannel.DatabaseWriteErrorListener> databaseWriteErrorListeners = WList.of();

    private @Nullable CryptoFactory objectbaseFileCryptoFactory;

    private WriteChannelOptions(@NotNull String channelId) {
        this.channelId = channelId;
    }

    @NotNull
    public static WriteChannelOptions of() {
        return new WriteChannelOptions(generateChannelId());
    }

    @NotNull
    public static WriteChannelOptions of(@NotNull String channelId) {
        return new WriteChannelOptions(channelId);
    }

    /**
     * Copies into fresh lists, so later registrations on either object stay separate. The listener
     * objects and the crypto factory are shared by reference.
     */
    @NotNull
    public static WriteChannelOptions copyOf(@NotNull WriteChannelOptions options) {
        WriteChannelOptions other = new WriteChannelOptions(options.channelId);
        other.snapshotTransferFinishedListeners.injectAll(options.snapshotTransferFinishedListeners);
        other.databaseWriteErrorListeners.injectAll(options.databaseWriteErrorListeners);
        other.objectbaseFileCryptoFactory = options.objectbaseFileCryptoFactory;
        return other;
    }

    /**
     * Same copy as copyOf but built through of(), so the result gets a newly generated channel id
     * instead of this one.
     */
    @NotNull
    public WriteChannelOptions copyWithRandomChannelId() {
        WriteChannelOptions other = of();
        other.snapshotTransferFinishedListeners.injectAll(snapshotTransferFinishedListeners);
        other.databaseWriteErrorListeners.injectAll(databaseWriteErrorListeners);
        other.objectbaseFileCryptoFactory = objectbaseFileCryptoFactory;
        return other;
    }

    @NotNull
    public WriteChannelOptions snapshotTransferFinishedListener(@NotNull DatabaseWriteChannel.SnapshotTransferFinishedListener snapshotTransferFinishedListener) {
        snapshotTransferFinishedListeners.inject(snapshotTransferFinishedListener);
        return this;
    }

    /**
     * The returned RList is the backing WList itself, typed read-only, so listeners registered
     * later become visible through it.
     */
    @NotNull
    public RList<DatabaseWriteChannel.SnapshotTransferFinishedListener> snapshotTransferFinishedListeners() {
        return snapshotTransferFinishedListeners;
    }

    @NotNull
    public WriteChannelOptions databaseWriteErrorListener(@NotNull DatabaseWriteChannel.DatabaseWriteErrorListener databaseWriteErrorListener) {
        databaseWriteErrorListeners.inject(databaseWriteErrorListener);
        return this;
    }

    @NotNull
    public RList<DatabaseWriteChannel.DatabaseWriteErrorListener> databaseWriteErrorListeners() {
        return databaseWriteErrorListeners;
    }

    /**
     * Passing null clears a factory set earlier, and the getter then returns an empty Optional.
     */
    @NotNull
    public WriteChannelOptions objectbaseFileCryptoFactory(@Nullable CryptoFactory objectbaseFileCryptoFactory) {
        this.objectbaseFileCryptoFactory = objectbaseFileCryptoFactory;
        return this;
    }

    @NotNull
    public Optional<CryptoFactory> objectbaseFileCryptoFactory() {
        return Optional.ofNullable(objectbaseFileCryptoFactory);
    }

    @NotNull
    private static String generateChannelId() {
        return "Channel_" + System.nanoTime() + "_" + Thread.currentThread().getId();
    }

}
