/*
 * Collects the settings a database read channel is opened with: listener lists for snapshot
 * transfer completion, end of input, read errors, commits and corrupt commits. It also holds at
 * most one fallback choice listener, a crypto lookup and two flags. Every registering method
 * changes this instance and returns it, so calls chain from of(). The listener accessors return
 * the live lists, so callers that need an independent set should take one through copyOf before
 * changing anything.
 */
package com.calnolio.objectbase;

import com.calnolio.base.collection.list.WList;
import com.calnolio.base.crypto.CryptoFactory;
import com.calnolio.base.sugar.Checks;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.file.DirectoryPath;
import com.calnolio.file.FilePath;

import java.util.Objects;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@EnhancedBySuperJava
public final class ReadChannelOptions {

    /**
     * Each listener list is created empty and never replaced. Only its contents change, through
     * the registering methods below or through the list its accessor returns.
     */
    private final WList<DatabaseReadChannel.SnapshotTransferFinishedListener> snapshotTransferFinishedListeners = WList.of();

    private final WList<DatabaseReadChannel.EofReachedListener> eofReachedListeners = WList.of();

    private final WList<DatabaseReadChannel.DatabaseReadErrorListener> databaseReadErrorListeners = WList.of();

    private final WList<DatabaseReadChannel.CommitEventListener> commitEventListeners = WList.of();

    private final WList<DatabaseReadChannel.CorruptCommitEventListener> corruptCommitEventListeners = WList.of();

    /**
     * Null until fallbackChoiceListener(...) is called. Unlike the lists above, this slot holds a
     * single listener.
     */
    private @Nullable FallbackChoiceListener fallbackChoiceListener;

    /**
     * Starts false and can only be switched on, through doCopyUUIDFromChannel. No method sets it
     * back to false.
     */
    private boolean copyUUIDFromChannel = false;

    private @Nullable CryptoFactory.Lookup objectbaseFileCryptoFactoryLookup;

    /**
     * Defaults to true. It is cleared only by dontFailOnCorruptCommits, which also registers a
     * corrupt-commit listener.
     */
    private boolean failOnCorruptCommits = true;

    /**
     * Private, so instances come only from of() or copyOf.
     */
    private ReadChannelOptions() {

    }

    @NotNull
    public static ReadChannelOptions of() {
        return new ReadChannelOptions();
    }

    /**
     * The new instance gets its own lists, filled with the same listener objects, so later
     * registrations on either object stay separate. The listeners, the fallback listener and the
     * crypto lookup themselves are shared by reference.
     */
    @NotNull
    public static ReadChannelOptions copyOf(@NotNull ReadChannelOptions options) {
        ReadChannelOptions other = new ReadChannelOptions();
        other.snapshotTransferFinishedListeners.injectAll(options.snapshotTransferFinishedListeners);
        other.eofReachedListeners.injectAll(options.eofReachedListeners);
        other.databaseReadErrorListeners.injectAll(options.databaseReadErrorListeners);
        other.commitEventListeners.injectAll(options.commitEventListeners);
        other.corruptCommitEventListeners.injectAll(options.corruptCommitEventListeners);
        other.fallbackChoiceListener = options.fallbackChoiceListener;
        other.copyUUIDFromChannel = options.copyUUIDFromChannel;
        other.objectbaseFileCryptoFactoryLookup = options.objectbaseFileCryptoFactoryLookup;
        other.failOnCorruptCommits = options.failOnCorruptCommits;
        return other;
    }

    @NotNull
    public ReadChannelOptions snapshotTransferFinishedListener(@NotNull DatabaseReadChannel.SnapshotTransferFinishedListener snapshotTransferFinishedListener) {
        snapshotTransferFinishedListeners.inject(snapshotTransferFinishedListener);
        return this;
    }

    /**
     * Returns the backing list itself, so anything a caller injects into it is seen by this
     * options object and by the channel it configures.
     */
    @NotNull
    public WList<DatabaseReadChannel.SnapshotTransferFinishedListener> snapshotTransferFinishedListeners() {
        return snapshotTransferFinishedListeners;
    }

    @NotNull
    public ReadChannelOptions eofReachedListener(@NotNull DatabaseReadChannel.EofReachedListener eofReachedListener) {
        eofReachedListeners.inject(eofReachedListener);
        return this;
    }

    @NotNull
    public WList<DatabaseReadChannel.EofReachedListener> eofReachedListeners() {
        return eofReachedListeners;
    }

    @NotNull
    public ReadChannelOptions databaseReadErrorListener(@NotNull DatabaseReadChannel.DatabaseReadErrorListener databaseReadErrorListener) {
        databaseReadErrorListeners.inject(databaseReadErrorListener);
        return this;
    }

    @NotNull
    public WList<DatabaseReadChannel.DatabaseReadErrorListener> databaseReadErrorListeners() {
        return databaseReadErrorListeners;
    }

    @NotNull
    public ReadChannelOptions commitEventListener(@NotNull DatabaseReadChannel.CommitEventListener commitEventListener) {
        commitEventListeners.inject(commitEventListener);
        return this;
    }

    @NotNull
    public WList<DatabaseReadChannel.CommitEventListener> commitEventListeners() {
        return commitEventListeners;
    }

    @NotNull
    public ReadChannelOptions corruptCommitEventListener(@NotNull DatabaseReadChannel.CorruptCommitEventListener corruptCommitEventListener) {
        corruptCommitEventListeners.inject(corruptCommitEventListener);
        return this;
    }

    @NotNull
    public WList<DatabaseReadChannel.CorruptCommitEventListener> corruptCommitEventListeners() {
        return corruptCommitEventListeners;
    }

    public boolean isCopyUUIDFromChannel() {
        return copyUUIDFromChannel;
    }

    @NotNull
    public ReadChannelOptions doCopyUUIDFromChannel() {
        this.copyUUIDFromChannel = true;
        return this;
    }

    /**
     * Passing null clears a lookup set earlier, and the getter then returns an empty Optional.
     */
    @NotNull
    public ReadChannelOptions objectbaseFileCryptoFactoryLookup(@Nullable CryptoFactory.Lookup lookup) {
        this.objectbaseFileCryptoFactoryLookup = lookup;
        return this;
    }

    @NotNull
    public Optional<CryptoFactory.Lookup> objectbaseFileCryptoFactoryLookup() {
        return Optional.ofNullable(objectbaseFileCryptoFactoryLookup);
    }

    public boolean failOnCorruptCommits() {
        return failOnCorruptCommits;
    }

    /**
     * Turning off failure on corrupt commits needs a listener, so corrupt commits still reach some
     * handler. The listener goes into the same list that corruptCommitEventListener fills.
     */
    @NotNull
    public ReadChannelOptions dontFailOnCorruptCommits(@NotNull DatabaseReadChannel.CorruptCommitEventListener corruptCommitEventListener) {
        failOnCorruptCommits = false;
        corruptCommitEventListeners.inject(corruptCommitEventListener);
        return this;
    }

    /**
     * Allows a single fallback listener. Null is rejected by requireNonNull first. Registering the
     * instance already held is a no-op. Registering a different one while one is set fails the
     * state check, with the current listener named in the message.
     */
    @NotNull
    public ReadChannelOptions fallbackChoiceListener(@NotNull FallbackChoiceListener fallbackChoiceListener) {
        Objects.requireNonNull(fallbackChoiceListener);
        if (this.fallbackChoiceListener != fallbackChoiceListener) {
            Checks.checkState(this.fallbackChoiceListener == null, "FallbackChoiceListener already registered: %s", this.fallbackChoiceListener);
            this.fallbackChoiceListener = fallbackChoiceListener;
        }
        return this;
    }

    @Nullable
    public FallbackChoiceListener fallbackChoiceListener() {
        return fallbackChoiceListener;
    }

    @EnhancedBySuperJava
    public interface FallbackChoiceListener {

        /**
         * readFailure may be null, while the directory and both file paths are always given. Any
         * exception thrown here propagates to the caller of notify.
         */
        boolean notify(@NotNull DirectoryPath path, @NotNull FilePath objectbaseFile, @NotNull FilePath backupFile, @Nullable Throwable readFailure) throws Exception;

    }

}
