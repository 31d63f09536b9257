/*
 * Keeps an objectbase in encrypted files: either one file, or a directory of numbered generations
 * whose names match FILE_NAME_PATTERN. Static factories build an instance and load or receive a
 * snapshot. They then open a layered write tunnel (file, typed, named, sequence) and attach a
 * write channel through an encrypted sink, and only after that call finishInitialization. If any
 * step fails, clearCorruptedObjectbase releases the half-built instance and deletes the file it
 * started. The tunnel and writeChannel fields are the shared output state: updateBackup swaps both
 * for a new generation, while flush, closeChannels and doRelease close them.
 */
package com.calnolio.objectbase._internal;

import com.calnolio.base.collection.list.IList;
import com.calnolio.base.crypto.CryptoFactory;
import com.calnolio.base.crypto.Key128;
import com.calnolio.base.crypto.UnknownCryptoHintException;
import com.calnolio.base.io.OpenTunnelFailedException;
import com.calnolio.base.io.bytes.RRandomAccessByteTunnel;
import com.calnolio.base.io.bytes.WRandomAccessByteTunnel;
import com.calnolio.base.io.named.NamedTunnels;
import com.calnolio.base.io.particle.RParticleTunnel;
import com.calnolio.base.io.sequence.RSequenceTunnel;
import com.calnolio.base.io.sequence.SequenceTunnels;
import com.calnolio.base.io.sequence.WSequenceTunnel;
import com.calnolio.base.io.sugar.IoIterable;
import com.calnolio.base.io.typed.TypedTunnels;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.file.DefaultFileSystem;
import com.calnolio.file.DirectoryPath;
import com.calnolio.file.FilePath;
import com.calnolio.file.FileSystemPath;
import com.calnolio.file.FileTunnels;
import com.calnolio.file.ShallOverwriteFileCallback;
import com.calnolio.objectbase.DatabaseReadChannel;
import com.calnolio.objectbase.DatabaseWriteChannel;
import com.calnolio.objectbase.FileBasedObjectbase;
import com.calnolio.objectbase.ObjectbaseAccessException;
import com.calnolio.objectbase.ObjectbaseException;
import com.calnolio.objectbase.ObjectbaseOptions;
import com.calnolio.objectbase.ObjectbaseTimeoutException;
import com.calnolio.objectbase.ReadChannelOptions;
import com.calnolio.objectbase.WriteChannelOptions;
import com.calnolio.objectbase.txn.ObjectbaseAction;
import com.calnolio.objectbase.txn._internal.TxnBlockHandler;
import com.calnolio.objectbase.underthehood.viewer.ExternalClassInformation;

import java.io.IOException;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This implementation of an Objectbase is based on a single file.
 */
@EnhancedBySuperJava
public final class FileBasedObjectbaseImpl extends AbstractObjectbase implements FileBasedObjectbase {

    /**
     * Type tag written by TypedTunnels.create in openTunnelWithCallback and expected by
     * TypedTunnels.read in openObjectbase; the two sides must agree or an existing file cannot be
     * read back.
     */
    private static final int TYPED_TUNNEL_TYPE = 0xf02;
    /**
     * Group 1 is the base part of the name and group 3 the optional numeric generation suffix;
     * when the suffix is absent, GenerationFile takes the generation as 0, so a name ending in
     * "-7.ln20" is generation 7.
     */
    private static final Pattern FILE_NAME_PATTERN = Pattern.compile("^objectbase-(\\d{4}-\\d{2}-\\d{2})(-(\\d+))?\\.ln20$");

    /**
     * Key of the default AES-128 factory below, used whenever the read or write options supply no
     * crypto factory of their own.
     */
    private static final Key128 ENCRYPTION_KEY = Key128.of(new byte[]{
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
    });
    /**
     * Hint attached to CRYPTO_FACTORY; CRYPTO_FACTORY_LOOKUP maps only this hint back to that
     * factory.
     */
    private static final int CRYPTO_HINT = 0x10d9;
    private static final CryptoFactory CRYPTO_FACTORY = CryptoFactory.ofAes128(ENCRYPTION_KEY, CRYPTO_HINT);
    /**
     * Resolves the crypto hint found in a stored file to a factory. Any hint other than
     * CRYPTO_HINT throws UnknownCryptoHintException, so files written with a custom factory need a
     * matching lookup in the read options.
     */
    private static final CryptoFactory.Lookup CRYPTO_FACTORY_LOOKUP = hint -> {
        final CryptoFactory cryptoFactory;
        if (CRYPTO_HINT == hint) {
            cryptoFactory = CRYPTO_FACTORY;
        } else {
            cryptoFactory = null;
        }
        return Optional.ofNullable(cryptoFactory).orElseThrow(() ->
                new UnknownCryptoHintException(hint)
        );
    };

    /** the directory in which the file lies if applicable */
    private final @Nullable DirectoryPath directory;
    /** if true, this instance owns {@link #directory} and unlocks it on release */
    private final boolean directoryBased;

    /**
     * Output tunnel of the current generation file. It is null until a factory or updateBackup
     * opens it and again after closeChannels; initWriteChannel refuses to run while it is null.
     */
    private @Nullable WSequenceTunnel tunnel;
    /**
     * Channel that streams committed changes through an encrypted sink into tunnel; updateBackup
     * replaces it with the channel of the next generation.
     */
    private @Nullable DatabaseWriteChannel writeChannel;

    /**
     * Opens the target file for writing at once. OverwriteRecorder declines to overwrite an
     * existing file but records that one was there, so the cleanup in the catch below keeps that
     * file instead of deleting it.
     */
    private FileBasedObjectbaseImpl(final @NotNull FilePath filePath, final @NotNull ObjectbaseOptions options,
                                    final boolean directoryBased)
            throws ObjectbaseException, OpenTunnelFailedException {
        super(options, null);
        final OverwriteRecorder overwriteRecorder = new OverwriteRecorder();
        try {
            this.directoryBased = directoryBased;
            directory = filePath.parent();
            tunnel = openTunnelWithCallback(filePath, overwriteRecorder);
        } catch (Error | RuntimeException | OpenTunnelFailedException e) {
            // Because the recorder is passed, a file that already existed before this call
            // survives the cleanup; a file this constructor created itself is deleted.
            clearCorruptedObjectbase(filePath, this, overwriteRecorder);
            throw e;
        }
    }

    /**
     * Opens no tunnel. Callers assign tunnel themselves once a snapshot has been read or
     * materialized, so a failed read leaves no output file open.
     */
    private FileBasedObjectbaseImpl(final @NotNull DirectoryPath directory, final @NotNull ObjectbaseOptions options,
                                    final boolean directoryBased) throws ObjectbaseException {
        super(options, null);
        this.directory = directory;
        this.directoryBased = directoryBased;
    }

    /**
     * Viewer-mode instance built from external class information. It opens no tunnel, and because
     * directoryBased is false, doRelease never unlocks the temp-directory path stored in
     * directory.
     */
    private FileBasedObjectbaseImpl(final @NotNull ObjectbaseOptions options,
                                    final @NotNull ExternalClassInformation externalClassInformation)
            throws ObjectbaseException {
        super(options, externalClassInformation);
        try {
            directoryBased = false;
            directory = DefaultFileSystem.tempDir().directoryPathOf("shouldNotBeUsed");
        } catch (Error | RuntimeException e) {
            // A null path means the cleanup only releases the instance and deletes nothing.
            clearCorruptedObjectbase(null, this, null);
            throw e;
        }
    }

    /**
     * Fills a new generation from a particle tunnel. nextFilePath is computed before the file
     * exists, so the pruning that follows counts the new file. For example, with generations 0 to
     * 4 present and three to keep, the new file is 5 and generations 0, 1 and 2 are deleted.
     */
    @NotNull
    public static FileBasedObjectbaseImpl initFromTunnel(final @NotNull DirectoryPath directory,
                                                         final @NotNull RParticleTunnel tunnel,
                                                         final @NotNull ObjectbaseOptions objectbaseOptions)
            throws IOException, ObjectbaseException, InterruptedException {
        final @NotNull FilePath filePath = nextFilePath(directory);
        FileBasedObjectbaseImpl objectbase = null;
        try {
            objectbase = createExistingFromTunnel(filePath, tunnel, objectbaseOptions, true);
            deleteOldGenerations(directory, objectbaseOptions.numberOfFileGenerations());
            objectbase.finishInitialization();
        } catch (Error | IOException | RuntimeException e) {
            // No recorder is passed here, so the new generation file is deleted whenever it
            // exists.
            clearCorruptedObjectbase(filePath, objectbase, null);
            throw e;
        }
        return objectbase;
    }

    /**
     * If a generation exists, loads the latest one, falling back to older generations when
     * allowed, and rewrites it into the next generation file. Otherwise it creates generation 0
     * and runs the init action as a write transaction before the write channel is attached, so the
     * channel starts on state that already holds the action's result.
     */
    @NotNull
    public static FileBasedObjectbaseImpl initDirectoryBased(final @NotNull DirectoryPath directory,
                                                             final @NotNull ObjectbaseOptions objectbaseOptions,
                                                             final @NotNull ObjectbaseAction objectbaseAction)
            throws ObjectbaseException, InterruptedException, ObjectbaseAccessException, IOException {
        final @NotNull Optional<FilePath> latestGeneration = findLatestFilePath(directory);
        final @NotNull FilePath filePath = nextFilePath(directory);
        FileBasedObjectbaseImpl objectbase = null;
        try {
            if (latestGeneration.isPresent()) {
                objectbase = openExistingGeneration(directory, filePath, latestGeneration.get(), objectbaseOptions);
            } else {
                objectbase = new FileBasedObjectbaseImpl(filePath, objectbaseOptions, true);
                try {
                    objectbase.executeWrite("init", objectbaseAction);
                    objectbase.initWriteChannel(objectbaseOptions.writeChannelOptions());
                } catch (ObjectbaseTimeoutException e) {
                    // The timeout is rethrown as ObjectbaseException, which the outer catch also
                    // handles, so the new file is still cleaned up.
                    throw new ObjectbaseException("error during initialization of objectbase", objectbase, e);
                }
            }
            deleteOldGenerations(directory, objectbaseOptions.numberOfFileGenerations());
            objectbase.finishInitialization();
        } catch (Error | ObjectbaseAccessException | ObjectbaseException | InterruptedException | RuntimeException e) {
            // filePath is the new generation; the older file that was read is never deleted by
            // this cleanup.
            clearCorruptedObjectbase(filePath, objectbase, null);
            throw e;
        }
        return objectbase;
    }

    /**
     * Reads the objectbase from the given tunnel and blocks until reading ended with an error,
     * reached EOF or finished the snapshot transfer.
     */
    @NotNull
    public static DatabaseReadChannel initDirectoryBasedAndReadDatabaseChannel(final @NotNull DirectoryPath directory,
                                                                               final @NotNull RParticleTunnel tunnel,
                                                                               final @NotNull ObjectbaseOptions objectbaseOptions)
            throws ObjectbaseException, InterruptedException, IOException {
        final @NotNull FilePath filePath = nextFilePath(directory);
        FileBasedObjectbaseImpl objectbase = null;
        try {
            objectbase = new FileBasedObjectbaseImpl(directory, objectbaseOptions, true);
            // openTunnel throws instead of overwriting, so an existing file at the computed next
            // path makes this call fail.
            objectbase.tunnel = openTunnel(filePath);
            final DatabaseReadChannel databaseReadChannel = objectbase.readDatabaseChannelIntoFile(tunnel, objectbaseOptions);
            // Old generations are pruned only after the snapshot was read.
            deleteOldGenerations(directory, objectbaseOptions.numberOfFileGenerations());
            objectbase.finishInitialization();
            return databaseReadChannel;
        } catch (Error | IOException | InterruptedException | ObjectbaseException | RuntimeException e) {
            clearCorruptedObjectbase(filePath, objectbase, null);
            throw e;
        }
    }

    /**
     * Creates a new single-file objectbase and reads the objectbase from the given tunnel into it;
     * blocks like {@link #initDirectoryBasedAndReadDatabaseChannel}.
     */
    @NotNull
    public static DatabaseReadChannel createNewAndReadDatabaseChannel(final @NotNull FilePath filePath,
                                                                      final @NotNull RParticleTunnel tunnel,
                                                                      final @NotNull ObjectbaseOptions objectbaseOptions)
            throws ObjectbaseException, InterruptedException, OpenTunnelFailedException {
        // Single-file mode: directoryBased is false, so no generations are pruned and no directory
        // lock is released on close.
        FileBasedObjectbaseImpl objectbase = null;
        try {
            objectbase = new FileBasedObjectbaseImpl(filePath, objectbaseOptions, false);
            final DatabaseReadChannel databaseReadChannel = objectbase.readDatabaseChannelIntoFile(tunnel, objectbaseOptions);
            objectbase.finishInitialization();
            return databaseReadChannel;
        } catch (Error | InterruptedException | ObjectbaseException | RuntimeException e) {
            clearCorruptedObjectbase(filePath, objectbase, null);
            throw e;
        }
    }

    /**
     * Reads the channel until an error, EOF or the end of the snapshot transfer, then opens the
     * file's write channel: the received snapshot comes without a commit event, so a channel
     * opened before it would miss it.
     */
    private DatabaseReadChannel readDatabaseChannelIntoFile(final @NotNull RParticleTunnel tunnel,
                                                            final @NotNull ObjectbaseOptions objectbaseOptions)
            throws ObjectbaseException, InterruptedException {
        // Any one of the three listeners releases the wait; a later second countDown has no effect
        // because the count is already zero.
        final CountDownLatch materializationCountDown = new CountDownLatch(1);
        final DatabaseReadChannel databaseReadChannel = readDatabaseChannel(tunnel,
                objectbaseOptions.readChannelOptions()
                        .databaseReadErrorListener((channel, readException) -> materializationCountDown.countDown())
                        .eofReachedListener(channel -> materializationCountDown.countDown())
                        .snapshotTransferFinishedListener(channel -> materializationCountDown.countDown()));
        // Waits with no timeout; an interrupt surfaces as InterruptedException, which every caller
        // turns into cleanup.
        materializationCountDown.await();
        // After an error the channel is closed before throwing, so the callers' catch only has to
        // release the objectbase.
        if (databaseReadChannel.isReadError()) {
            databaseReadChannel.close();
            throw new ObjectbaseException("Failed to read Objectbase from channel",
                    this, databaseReadChannel.readErrorCauseOrNull());
        }
        initWriteChannel(objectbaseOptions.writeChannelOptions());
        return databaseReadChannel;
    }

    /**
     * Creates an empty single-file objectbase: it opens the file (declining to overwrite),
     * attaches the write channel and reads no snapshot.
     */
    @NotNull
    public static FileBasedObjectbaseImpl createNew(final @NotNull FilePath filePath,
                                                    final @NotNull ObjectbaseOptions objectbaseOptions)
            throws InterruptedException, ObjectbaseException, OpenTunnelFailedException {
        FileBasedObjectbaseImpl objectbase = null;
        try {
            objectbase = new FileBasedObjectbaseImpl(filePath, objectbaseOptions, false);
            objectbase.initWriteChannel(objectbaseOptions.writeChannelOptions());
            objectbase.finishInitialization();
        } catch (Error | InterruptedException | RuntimeException e) {
            clearCorruptedObjectbase(filePath, objectbase, null);
            throw e;
        }
        return objectbase;
    }

    /**
     * The state is materialized from the tunnel before the output file is opened, and the write
     * channel is attached only after that, so the channel starts on the fully received state.
     */
    @NotNull
    public static FileBasedObjectbaseImpl createExistingFromTunnel(final @NotNull FilePath filePath,
                                                                   final @NotNull RParticleTunnel tunnel,
                                                                   final @NotNull ObjectbaseOptions options,
                                                                   final boolean directoryBasedObjectbase)
            throws InterruptedException, ObjectbaseException, OpenTunnelFailedException {
        final OverwriteRecorder overwriteRecorder = new OverwriteRecorder();
        FileBasedObjectbaseImpl fileBasedObjectbase = null;
        try {
            fileBasedObjectbase = new FileBasedObjectbaseImpl(filePath.parent(), options, directoryBasedObjectbase);
            fileBasedObjectbase.materialize(tunnel, options.readChannelOptions(), true);
            fileBasedObjectbase.tunnel = openTunnelWithCallback(filePath, overwriteRecorder);
            fileBasedObjectbase.initWriteChannel(options.writeChannelOptions());
            fileBasedObjectbase.finishInitialization();
        } catch (Error | InterruptedException | ObjectbaseException | OpenTunnelFailedException | RuntimeException e) {
            clearCorruptedObjectbase(filePath, fileBasedObjectbase, overwriteRecorder);
            throw e;
        }
        return fileBasedObjectbase;
    }

    /**
     * Passing a null directory makes openObjectbase run in viewer mode, with no generation
     * fallback, no output tunnel and no write channel.
     */
    public static FileBasedObjectbaseImpl createViewerModeObjectbaseFromFile(final @NotNull FilePath filePath,
                                                                             final @NotNull ObjectbaseOptions options,
                                                                             final @NotNull ExternalClassInformation externalClassInformation)
            throws IOException, InterruptedException, ObjectbaseException {
        return openObjectbase(null, filePath, externalClassInformation, options);
    }

    @Override
    public void doRelease(final boolean relaxedConsistencyChecks,
                          final boolean evenIfReferenceCountsAreNonzero) throws ObjectbaseException, IOException {
        // The collector tries every step even when an earlier one throws, then rethrows what it
        // gathered, so channels are closed and the lock is freed even after a failed release.
        new ExceptionCollector()
                .attempt(() -> super.doRelease(relaxedConsistencyChecks, evenIfReferenceCountsAreNonzero))
                .attempt(FileBasedObjectbaseImpl.this::closeChannels)
                .attempt(() -> {
                    // Only an instance that owns its directory unlocks it; single-file and viewer
                    // instances skip this step.
                    if (directoryBased && directory != null) {
                        FileSystemLocks.unlockDirectoryIfLocked(directory);
                    }
                })
                .throwCollected();
    }

    /**
     * Writes a full snapshot into the next generation while the current file keeps receiving
     * writes. Once the transfer finishes, it switches both fields over to the new file and prunes
     * old generations; on error it closes the current channels and removes the new file.
     */
    @Override
    public void updateBackup(final int numberOfFileGenerations, final @NotNull WriteChannelOptions writeChannelOptions) throws IOException, ObjectbaseException, InterruptedException {
        if (isReadOnly()) {
            throw new ObjectbaseException("updateBackup() cannot be used in Viewer mode or read-only mode", this);
        }

        // Works on a copy so the listeners added below do not change the caller's options object.
        final WriteChannelOptions writeOptions = WriteChannelOptions.copyOf(writeChannelOptions);
        assert directory != null;
        final FilePath nextFilePath = nextFilePath(directory);

        final DatabaseWriteChannel newWriteChannel;

        // Counted down either by a write error or by the end of the snapshot transfer; the await
        // below waits for whichever comes first.
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        final WSequenceTunnel wSequenceTunnel;
        try {
            wSequenceTunnel = openTunnel(nextFilePath);
            writeOptions
                    .databaseWriteErrorListener((databaseWriteChannel, e) -> {
                        LOGGER.fatal("error while updating backup: " + wSequenceTunnel.debugInfo(), e);
                        countDownLatch.countDown();
                    })
                    .snapshotTransferFinishedListener(databaseWriteChannel -> countDownLatch.countDown());

            final EncryptedSequenceSink sink = new EncryptedSequenceSink(wSequenceTunnel,
                    writeOptions.objectbaseFileCryptoFactory().orElse(CRYPTO_FACTORY), this);
            // The old writeChannel and tunnel stay open during the transfer, so the fields are not
            // touched until the new channel has proven itself.
            newWriteChannel = openWriteChannel(sink, writeOptions);
        } catch (RuntimeException | InterruptedException | OpenTunnelFailedException | Error e) {
            // delete the new file if it exists
            nextFilePath.deleteIfExists();
            throw e;
        }

        countDownLatch.await();
        if (newWriteChannel.isWriteError()) {
            // On failure the current channels are closed as well, so after this exception the
            // instance has no open output channel and the new file is gone.
            new ExceptionCollector()
                    /* release channels */
                    .attempt(this::closeChannels)
                    /* delete the broken file */
                    .attempt(nextFilePath::deleteIfExists);
            final Throwable throwable = newWriteChannel.writeErrorCauseOrNull();
            final String msg;
            // A StackOverflowError anywhere in the cause chain gets its own message, since it
            // usually points to a structure too deep to write rather than to an I/O problem.
            if (ExceptionCauses.hasCauseOfType(throwable, StackOverflowError.class)) {
                msg = "Stack overflow error during update backup: ";
            } else {
                msg = "Could not update backup. See previous error messages for details: ";
            }
            throw new ObjectbaseException(msg + wSequenceTunnel.debugInfo(), this, throwable);
        }

        // switch to the new channels and fileGeneration
        closeChannels();
        writeChannel = newWriteChannel;
        tunnel = wSequenceTunnel;

        // Runs after the swap, so the new file counts toward the number kept.
        deleteOldGenerations(directory, numberOfFileGenerations);
        updateStatistics(statistics -> statistics.setLastUpdateTime(System.currentTimeMillis()));
    }

    /**
     * Releases the instance with strict consistency checks, then deletes the file at filePath
     * unless the recorder saw an overwrite request, meaning the file existed beforehand. The two
     * steps run independently, and each null argument skips its step.
     */
    public static void clearCorruptedObjectbase(final @Nullable FilePath filePath,
                                                final @Nullable FileBasedObjectbaseImpl corruptedObjectbase,
                                                final @Nullable OverwriteRecorder overwriteRecorder) {
        new ExceptionCollector()
                .attempt(() -> {
                    if (corruptedObjectbase != null) {
                        corruptedObjectbase.doRelease(false, false);
                    }
                })
                .attempt(() -> {
                    if (filePath != null) {
                        if (overwriteRecorder == null || !overwriteRecorder.overwriteRequested) {
                            filePath.deleteIfExists();
                        }
                    }
                });
    }

    @Override
    void flush(boolean relaxedConsistencyChecks) throws IOException {
        final @Nullable DatabaseWriteChannel writeChannelCopy;
        // The reference is kept because closeChannels sets the field to null, and the channel's
        // error state is inspected afterwards.
        writeChannelCopy = writeChannel;
        closeChannels();
        // A recorded write error turns the flush into an IOException; in that case super.flush is
        // not reached.
        if (writeChannelCopy != null && writeChannelCopy.isWriteError()) {
            final Throwable throwable = writeChannelCopy.writeErrorCauseOrNull();
            final String msg;
            if (ExceptionCauses.hasCauseOfType(throwable, StackOverflowError.class)) {
                msg = "Stack overflow error while writing to database channel. ";
            } else {
                msg = "Output channel had an exception. ";
            }
            throw new IOException(msg + this + ": " + writeChannelCopy.debugInfo(), throwable);
        }
        super.flush(relaxedConsistencyChecks);
    }

    /**
     * Reports a directory only when this instance locked and owns it, matching the unlock
     * condition in doRelease.
     */
    @Override
    @NotNull
    Optional<DirectoryPath> getOwnedDirectory() {
        if (directoryBased) {
            return Optional.ofNullable(directory);
        }
        return Optional.empty();
    }

    /**
     * Loads fileGeneration, which may be an older file reached by fallback, and then writes the
     * whole state into the new file at filePath. The cleanup passes a null path, so this method
     * leaves the new file in place.
     */
    @NotNull
    private static FileBasedObjectbaseImpl openExistingGeneration(
            final @NotNull DirectoryPath directory,
            final @NotNull FilePath filePath,
            final @NotNull FilePath fileGeneration,
            final @NotNull ObjectbaseOptions objectbaseOptions)
            throws IOException, InterruptedException, ObjectbaseException {
        final FileBasedObjectbaseImpl fileBasedObjectbase = openObjectbase(directory, fileGeneration,
                null, objectbaseOptions);
        try {
            fileBasedObjectbase.tunnel = openTunnel(filePath);
            fileBasedObjectbase.initWriteChannel(objectbaseOptions.writeChannelOptions());
            fileBasedObjectbase.finishInitialization();
        } catch (OpenTunnelFailedException | Error | InterruptedException | RuntimeException e) {
            clearCorruptedObjectbase(null, fileBasedObjectbase, null);
            throw e;
        }
        return fileBasedObjectbase;
    }

    /**
     * Reads a snapshot through read tunnels layered in the same order openTunnelWithCallback
     * writes them. The file's own name is the key of the named layer, so a renamed file fails to
     * open. On a read failure outside viewer mode, it retries recursively with the previous
     * generation the fallback listener accepts.
     */
    @NotNull
    private static FileBasedObjectbaseImpl openObjectbase(
            final @Nullable DirectoryPath directory,
            final @NotNull FilePath filePath,
            final @Nullable ExternalClassInformation viewerModeClassLookup,
            final @NotNull ObjectbaseOptions options)
            throws InterruptedException, IOException, ObjectbaseException {
        final boolean isViewerMode = viewerModeClassLookup != null;
        // The directory is null exactly in viewer mode, and that is the case where no
        // directory-based fallback is possible.
        assert directory == null == isViewerMode;
        try {
            // Try-with-resources closes the layers in reverse order once loading ends or fails.
            try (final RRandomAccessByteTunnel baseTunnel = FileTunnels.read(filePath)) {
                try (final RRandomAccessByteTunnel typedTunnel = TypedTunnels.read(TYPED_TUNNEL_TYPE, baseTunnel)) {
                    try (final RRandomAccessByteTunnel namedTunnel = NamedTunnels.read(filePath.name(), typedTunnel)) {
                        try (final RSequenceTunnel sequenceTunnel = SequenceTunnels.read(namedTunnel)) {
                            FileBasedObjectbaseImpl fileBasedObjectbase = null;
                            try {
                                if (viewerModeClassLookup != null) {
                                    fileBasedObjectbase = new FileBasedObjectbaseImpl(options, viewerModeClassLookup);
                                } else {
                                    fileBasedObjectbase = new FileBasedObjectbaseImpl(directory, options, true);
                                }

                                fileBasedObjectbase.loadSnapshot(
                                        new SnapshotTunnelReader(sequenceTunnel,
                                                options.readChannelOptions().objectbaseFileCryptoFactoryLookup()
                                                        .orElse(CRYPTO_FACTORY_LOOKUP),
                                                isViewerMode, fileBasedObjectbase),
                                        options.readChannelOptions().doCopyUUIDFromChannel(), true);
                            } catch (ObjectbaseException | Error | InterruptedException | RuntimeException e) {
                                // Releases the partly loaded instance before the exception reaches
                                // the fallback logic below, so a failed generation holds no
                                // resources while an older one is tried.
                                clearCorruptedObjectbase(null, fileBasedObjectbase, null);
                                throw e;
                            }
                            return fileBasedObjectbase;
                        }
                    }
                }
            }
        } catch (IOException | ObjectbaseException e) {
            if (isViewerMode) {
                // in viewer mode there is no fallback to older generations
                throw e;
            }
            // Recursion walks backwards one generation at a time. For example, if 3 fails and 2 is
            // accepted but also fails, then 1 is offered; the walk stops when the listener
            // declines or no earlier generation exists.
            final FilePath previousGeneration = chooseFallbackPath(directory, filePath, options.readChannelOptions(), e);
            if (previousGeneration == null) {
                throw e;
            }
            return openObjectbase(directory, previousGeneration, null, options);
        }
    }

    /**
     * Finds the previous file generation and sends it to the {@link ReadChannelOptions#fallbackChoiceListener()}.
     * Returns it if that listener accepts it; returns null if the listener does not exist or does not accept, or
     * if there is no previous generation of files.
     */
    private static FilePath chooseFallbackPath(@NotNull DirectoryPath directory, @NotNull FilePath filePath,
                                               @NotNull ReadChannelOptions options, @Nullable Exception e) throws IOException {
        // Without a listener no fallback is ever tried and the original exception propagates.
        final ReadChannelOptions.@Nullable FallbackChoiceListener listener = options.fallbackChoiceListener();
        if (listener == null) {
            return null;
        }
        GenerationFile oldGeneration = findPreviousGeneration(directory, filePath);
        if (oldGeneration == null) {
            return null;
        }
        FilePath oldFilePath = oldGeneration.toFilePath(directory);
        try {
            // The listener receives the failed path, the candidate and the cause; returning false
            // keeps the failure.
            if (!listener.notify(directory, filePath, oldFilePath, e)) {
                return null;
            }
        } catch (Exception listenerEx) {
            // A throwing listener counts as a refusal; its exception is logged rather than
            // propagated, so the original read error is rethrown.
            LOGGER.error("Caught exception while calling FallbackChoiceListener.notify() for "
                    + oldFilePath, listenerEx);
            return null;
        }
        return oldFilePath;
    }

    /**
     * Refuses to overwrite an existing file by throwing, unlike the constructor, which records the
     * overwrite request instead.
     */
    @NotNull
    private static WSequenceTunnel openTunnel(final @NotNull FilePath filePath)
            throws OpenTunnelFailedException {
        return openTunnelWithCallback(filePath, ShallOverwriteFileCallback.THROW_IO_EXCEPTION);
    }

    @NotNull
    private static WSequenceTunnel openTunnelWithCallback(final @NotNull FilePath filePath,
                                                          final @NotNull ShallOverwriteFileCallback shallOverwriteCallback)
            throws OpenTunnelFailedException {
        // Layers are stacked file, typed, named, sequence; openObjectbase must unwrap them in the
        // same order with the same type tag and name.
        final WRandomAccessByteTunnel baseTunnel = FileTunnels.create(filePath, shallOverwriteCallback);
        final WRandomAccessByteTunnel typedTunnel = TypedTunnels.create(TYPED_TUNNEL_TYPE, baseTunnel);
        final WRandomAccessByteTunnel namedTunnel = NamedTunnels.create(filePath.name(), typedTunnel);
        return SequenceTunnels.create(namedTunnel);
    }

    /**
     * Attaches the write channel to tunnel through an encrypted sink. The error listener is
     * registered on the caller's options object itself, and on any write error it blocks further
     * write transactions on this objectbase.
     */
    private void initWriteChannel(final @NotNull WriteChannelOptions options) throws InterruptedException {
        Objects.requireNonNull(tunnel, "init tunnel before using it");
        options.databaseWriteErrorListener((databaseWriteChannel, e) -> {
            throw TxnBlockHandler.blockFurtherWriteTransactions(this, e);
        });

        final EncryptedSequenceSink sink = new EncryptedSequenceSink(tunnel,
                options.objectbaseFileCryptoFactory().orElse(CRYPTO_FACTORY), this);
        writeChannel = openWriteChannel(sink, options);
    }

    private void closeChannels() throws IOException {
        /* make sure the tunnel will be closed, no matter what happens */
        try {
            // Each field is set to null only after its close succeeds, and the finally clause
            // closes the tunnel even if closing the channel throws.
            if (writeChannel != null) {
                writeChannel.close();
                writeChannel = null;
            }
        } finally {
            if (tunnel != null) {
                tunnel.close();
                tunnel = null;
            }
        }
    }

    @NotNull
    private static Optional<FilePath> findLatestFilePath(final @NotNull DirectoryPath directory)
            throws IOException {
        return findLatestGeneration(directory).map(latestGeneration -> latestGeneration.toFilePath(directory));
    }

    /**
     * The list is sorted by ascending generation, so the last entry is the highest number; an
     * empty directory gives an empty Optional.
     */
    @NotNull
    private static Optional<GenerationFile> findLatestGeneration(final @NotNull DirectoryPath directory)
            throws IOException {
        // returns the last generation after sorting
        return getExistingObjectbaseFiles(directory).lastAsOptional();
    }

    /**
     * Returns the generation just before filePath in sorted order. The match compares rebuilt
     * paths; a path not found (index -1) or the oldest one (index 0) gives null.
     */
    @Nullable
    private static GenerationFile findPreviousGeneration(@NotNull DirectoryPath directory, @NotNull FilePath filePath)
            throws IOException {
        final IList<GenerationFile> generations = getExistingObjectbaseFiles(directory);
        final int filePathIdx = generations.indexOfFirstMatch(
                generationFile -> generationFile.toFilePath(directory).equals(filePath));
        return (filePathIdx > 0) ? generations.get(filePathIdx - 1) : null;
    }

    /**
     * The latest generation plus one; for example, latest 4 gives getFileName(5). With no matching
     * files the result is getFileName(0).
     */
    @NotNull
    private static FilePath nextFilePath(final @NotNull DirectoryPath directory)
            throws IOException {
        return findLatestGeneration(directory)
                .map(generationFile -> directory.filePathOf(
                        FileBasedObjectbase.getFileName(generationFile.generation + 1)))
                .orElse(directory.filePathOf(FileBasedObjectbase.getFileName(0)));
    }

    /**
     * Deletes the oldest entries so that numberOfFilesToKeep remain. For example, 5 files with 2
     * to keep give stop = 3, which deletes indices 0 to 2; with fewer files than that, stop is at
     * most zero and nothing is deleted.
     */
    private static void deleteOldGenerations(final @NotNull DirectoryPath directory,
                                             final int numberOfFilesToKeep) throws IOException {
        if (numberOfFilesToKeep < 1) {
            throw new IllegalArgumentException("numberOfFileGenerations has to be at least 1 but was " + numberOfFilesToKeep);
        }

        final IList<GenerationFile> filesList = getExistingObjectbaseFiles(directory);
        for (int i = 0, stop = filesList.size() - numberOfFilesToKeep; i < stop; i++) {
            final FilePath oldFile = filesList.get(i).toFilePath(directory);
            oldFile.delete();
        }
    }

    /**
     * Names not matching FILE_NAME_PATTERN are ignored; the matches come back sorted by generation
     * number. Try-with-resources closes the directory listing.
     */
    @NotNull
    private static IList<GenerationFile> getExistingObjectbaseFiles(final @NotNull DirectoryPath directory)
            throws IOException {
        try (IoIterable<FileSystemPath> iterable = directory.children()) {
            return iterable
                    .map(FileSystemPath::name)
                    .map(FILE_NAME_PATTERN::matcher)
                    .filter(Matcher::matches)
                    .map(matcher -> new GenerationFile(matcher.group(1), matcher.group(3)))
                    .sorted(GenerationFile::compareTo)
                    .collect(IList.collector());
        }
    }

    /**
     * Ordering, equality and hashing use only the generation number, so two names that differ only
     * in the base part are treated as the same generation.
     */
    @EnhancedBySuperJava
    private static final class GenerationFile implements Comparable<GenerationFile> {

        private final @NotNull String baseName;
        private final int generation;

        private GenerationFile(final @NotNull String baseName, final @Nullable String generation) {
            this.baseName = baseName;
            // A missing suffix means generation 0. A digit string beyond int range makes parseInt
            // throw NumberFormatException, which aborts the whole listing.
            this.generation = generation == null ? 0 : Integer.parseInt(generation);
        }

        @Override
        public int compareTo(@NotNull GenerationFile o) {
            return Integer.compare(generation, o.generation);
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            final GenerationFile that = (GenerationFile) o;
            return generation == that.generation;
        }

        @Override
        public int hashCode() {
            return generation;
        }

        @NotNull
        private FilePath toFilePath(final @NotNull DirectoryPath directoryPath) {
            return directoryPath.filePathOf(this.toString());
        }

        @Override
        public String toString() {
            // Rebuilds the file name from its parts; generation 0 is written without a suffix,
            // matching a name in which group 3 is absent.
            return "objectbase-" + baseName + (generation == 0 ? "" : "-" + generation) + ".ln20";
        }
    }

    /**
     * Overwrite callback that always declines but records that an existing file was found, so
     * clearCorruptedObjectbase can keep that file.
     */
    @EnhancedBySuperJava
    public static final class OverwriteRecorder implements ShallOverwriteFileCallback {

        private boolean overwriteRequested = false;

        private OverwriteRecorder() {}

        @Override
        public boolean shallOverwrite(final FilePath filePath) {
            overwriteRequested = true;
            return false;
        }

        @Override
        public boolean shallRetryAccess() {
            // No retry, so a locked or inaccessible file fails at once.
            return false;
        }
    }
}
