package com.calnolio.objectbase;

import com.calnolio.base.crypto.CryptoFactory;
import com.calnolio.base.io.particle.RParticleTunnel;
import com.calnolio.base.sugar.ShouldNeverHappenException;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.file.DirectoryPath;
import com.calnolio.file.FilePath;
import com.calnolio.file.ShallClearDirectoryCallback;
import com.calnolio.file.ShallCreateDirectoryCallback;
import com.calnolio.objectbase._internal.DirectoryCallable;
import com.calnolio.objectbase._internal.FileBasedObjectbaseImpl;
import com.calnolio.objectbase._internal.FileSystemLocks;
import com.calnolio.objectbase._internal.TransientObjectbase;
import com.calnolio.objectbase.txn.ObjectbaseAction;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Generator methods for the different kinds of objectbases. */
@EnhancedBySuperJava
public final class Objectbases {

  /** Forbid instantiation. */
  private Objectbases() {}

  /**
   * Creates a new objectbase instance running in transient mode.
   *
   * @param optionalOptions the objectbase options.
   * @return the generated objectbase.
   * @throws ObjectbaseException if the objectbase could not be created.
   */
  public static @NotNull Objectbase createTransient(
      final @NotNull ObjectbaseOptions optionalOptions) throws ObjectbaseException {
    // The options are passed on as given. The file-based factories below pass
    // ObjectbaseOptions.copyOf instead.
    return new TransientObjectbase(optionalOptions);
  }

  /**
   * Creates a new objectbase instance running in transient mode.
   *
   * @return the generated objectbase.
   * @throws ObjectbaseException if the objectbase could not be created.
   */
  public static @NotNull Objectbase createTransient() throws ObjectbaseException {
    return new TransientObjectbase(ObjectbaseOptions.of());
  }

  /**
   * Creates a new transient objectbase by materializing it from a particle tunnel.
   *
   * @param input tunnel containing the objectbase data.
   * @param optionalOptions the objectbase options.
   * @return the newly created transient objectbase.
   * @throws ObjectbaseException if the objectbase could not be materialized.
   * @throws InterruptedException if the current thread is interrupted while working
   */
  public static @NotNull Objectbase createTransientFromTunnel(
      final @NotNull RParticleTunnel input, final @NotNull ObjectbaseOptions optionalOptions)
      throws ObjectbaseException, InterruptedException {
    final TransientObjectbase objectbase = new TransientObjectbase(optionalOptions);
    // The read channel options are copied before materializing.
    objectbase.materialize(
        input, ReadChannelOptions.copyOf(optionalOptions.readChannelOptions()), true);
    return objectbase;
  }

  /**
   * Initializes a directory-based objectbase with the given initial action. The directory is
   * prepared and locked according to the callbacks of the options; if initialization fails, the
   * directory lock is released.
   *
   * @param path the directory to store the datastructure into.
   * @param optionalOptions the objectbase options.
   * @param initAction the initial setup of the newly created objectbase.
   * @return the generated {@link FileBasedObjectbase}.
   * @throws IOException if there was an error while working with the files.
   * @throws ObjectbaseException if the objectbase could not be initialized.
   * @throws InterruptedException if the current thread is interrupted while working
   * @throws ObjectbaseAccessException if the access to the objectbase failed unexpectedly.
   */
  public static FileBasedObjectbase initFileBased(
      final @NotNull DirectoryPath path,
      final @NotNull ObjectbaseOptions optionalOptions,
      final @NotNull ObjectbaseAction initAction)
      throws IOException, ObjectbaseException, InterruptedException, ObjectbaseAccessException {
    // Uses the checked variant because the init action may throw ObjectbaseAccessException. The
    // callbacks come from the caller's options, while the objectbase gets a copy taken inside the
    // callable, after the directory is prepared and locked.
    return runWithDirectoryLock(
        path,
        optionalOptions.shallCreateDirectoryCallback(),
        optionalOptions.shallClearDirectoryCallback(),
        () ->
            FileBasedObjectbaseImpl.initDirectoryBased(
                path, ObjectbaseOptions.copyOf(optionalOptions), initAction));
  }

  /**
   * Initializes a directory-based objectbase with the data of the given tunnel. The directory is
   * prepared and locked according to the callbacks of the options; if initialization fails, the
   * directory lock is released.
   *
   * @param path the directory to store the data into.
   * @param optionalOptions the objectbase options.
   * @param input the tunnel with the initial data.
   * @return the initialized {@link FileBasedObjectbase}.
   * @throws IOException if there was an error while working with the files.
   * @throws InterruptedException if the current thread is interrupted while working
   */
  public static @NotNull FileBasedObjectbase initFileBasedFromTunnel(
      final @NotNull DirectoryPath path,
      final @NotNull ObjectbaseOptions optionalOptions,
      final @NotNull RParticleTunnel input)
      throws IOException, InterruptedException, ObjectbaseException {
    // Uses the unchecked variant: an ObjectbaseAccessException from this callable would surface as
    // ShouldNeverHappenException.
    return runWithDirectoryLockUnchecked(
        path,
        optionalOptions.shallCreateDirectoryCallback(),
        optionalOptions.shallClearDirectoryCallback(),
        () -> FileBasedObjectbaseImpl.initFromTunnel(path, input, ObjectbaseOptions.copyOf(optionalOptions)));
  }

  /**
   * Creates a new file-based objectbase in the given path.
   *
   * @param path the file to store the datastructure into.
   * @param optionalOptions the objectbase options.
   * @return the generated {@link FileBasedObjectbase}.
   * @throws ObjectbaseException if the objectbase could not be created.
   * @throws IOException if there was an error while working with the files.
   * @throws InterruptedException if the current thread is interrupted while working
   */
  public static @NotNull FileBasedObjectbase createFileBased(
      final @NotNull FilePath path, final @NotNull ObjectbaseOptions optionalOptions)
      throws ObjectbaseException, IOException, InterruptedException {
    // Takes a single file path, so no directory is prepared or locked here.
    return FileBasedObjectbaseImpl.createNew(path, ObjectbaseOptions.copyOf(optionalOptions));
  }

  /**
   * Creates a new {@link FileBasedObjectbase} and fills it with the given data.
   *
   * @param newFile the path for storing the objectbase.
   * @param input the particle tunnel containing the initial data.
   * @param optionalOptions the objectbase options.
   * @return the initialized {@link FileBasedObjectbase}.
   * @throws IOException if there was an error while working with the files.
   * @throws ObjectbaseException if the objectbase could not be created.
   * @throws InterruptedException if the current thread is interrupted while working
   */
  public static @NotNull FileBasedObjectbase createFileBasedFromTunnel(
      final @NotNull FilePath newFile, final @NotNull RParticleTunnel input,
      final @NotNull ObjectbaseOptions optionalOptions)
      throws ObjectbaseException, InterruptedException, IOException {
    return FileBasedObjectbaseImpl.createExistingFromTunnel(
        newFile, input, ObjectbaseOptions.copyOf(optionalOptions), false);
  }

  /**
   * Creates a new transient objectbase and reads a database channel from the given tunnel into it.
   *
   * @param input the particle tunnel providing the objectbase data.
   * @param optionalOptions the objectbase options.
   * @return the {@link DatabaseReadChannel}.
   * @throws ObjectbaseException if the database channel could not be read.
   */
  public static @NotNull DatabaseReadChannel createTransientAndReadDatabaseChannel(
      final @NotNull RParticleTunnel input, final @NotNull ObjectbaseOptions optionalOptions)
      throws ObjectbaseException {
    // Transient, so there are no files to remove if reading fails.
    final TransientObjectbase database = new TransientObjectbase(optionalOptions);
    return database.readDatabaseChannel(input, optionalOptions.readChannelOptions());
  }

  /**
   * Creates a new {@link FileBasedObjectbase} and reads a database channel from the given tunnel
   * into it; returns once the snapshot has arrived. If reading fails, the created objectbase is
   * cleared.
   *
   * @param newFile the path of the objectbase file.
   * @param dbCryptoFactory the {@link CryptoFactory} for the objectbase file, may be {@code null}.
   * @param input the particle tunnel providing the objectbase data.
   * @param optionalOptions the objectbase options.
   * @return the {@link DatabaseReadChannel}.
   * @throws IOException if there was an error while working with the files.
   * @throws ObjectbaseException if the objectbase could not be created or read.
   * @throws InterruptedException if the current thread is interrupted while working.
   */
  public static @NotNull DatabaseReadChannel createFileBasedAndReadDatabaseChannel(
      final @NotNull FilePath newFile,
      final @Nullable CryptoFactory dbCryptoFactory,
      final @NotNull RParticleTunnel input,
      final @NotNull ObjectbaseOptions optionalOptions)
      throws ObjectbaseException, IOException, InterruptedException {
    // Works on a copy, so replacing the write channel options below does not change the caller's
    // options.
    final ObjectbaseOptions options = ObjectbaseOptions.copyOf(optionalOptions);
    // The write channel options are replaced by fresh ones that name only the file and the crypto
    // factory, which may be null. Other write settings in the caller's options are not used here.
    return FileBasedObjectbaseImpl.createNewAndReadDatabaseChannel(
            newFile,
            input,
            options.writeChannelOptions(WriteChannelOptions.of(newFile.toString())
                .objectbaseFileCryptoFactory(dbCryptoFactory)));
  }

  /**
   * Initializes a directory-based objectbase and reads a database channel from the given tunnel
   * into it. The directory is prepared and locked according to the callbacks of the options.
   *
   * @param targetDirectory the directory of the objectbase.
   * @param input the particle tunnel providing the objectbase data.
   * @param optionalOptions the objectbase options.
   * @return the {@link DatabaseReadChannel}.
   * @throws IOException if there was an error while working with the files.
   * @throws ObjectbaseException if the objectbase could not be initialized or read.
   * @throws InterruptedException if the current thread is interrupted while working.
   */
  public static @NotNull DatabaseReadChannel initFileBasedAndReadDatabaseChannel(
      final @NotNull DirectoryPath targetDirectory,
      final @NotNull RParticleTunnel input,
      final @NotNull ObjectbaseOptions optionalOptions)
      throws IOException, ObjectbaseException, InterruptedException {
    return runWithDirectoryLockUnchecked(
        targetDirectory,
        optionalOptions.shallCreateDirectoryCallback(),
        optionalOptions.shallClearDirectoryCallback(),
        () ->
            FileBasedObjectbaseImpl.initDirectoryBasedAndReadDatabaseChannel(
                targetDirectory, input, ObjectbaseOptions.copyOf(optionalOptions)));
  }

  /**
   * Prepares, locks and clears the given directory according to the given callbacks, then calls
   * the given function. If the function throws, the directory lock is released.
   *
   * @param targetDirectory the directory to work on.
   * @param createCallback decides whether the directory is created.
   * @param clearCallback decides whether the directory is cleared.
   * @param callable the function to be executed on the directory.
   * @return result value of the callable.
   * @throws ObjectbaseException if the callable failed with it.
   * @throws ObjectbaseAccessException if the callable failed with it.
   * @throws InterruptedException if the current thread is interrupted while working.
   * @throws IOException if the directory did not exist and should not be created, or if it could
   *     not be prepared.
   */
  private static <V> V runWithDirectoryLock(
      final @NotNull DirectoryPath targetDirectory,
      final @NotNull ShallCreateDirectoryCallback createCallback,
      final @NotNull ShallClearDirectoryCallback clearCallback,
      final @NotNull DirectoryCallable<V> callable)
      throws IOException, ObjectbaseException, InterruptedException, ObjectbaseAccessException {
    // Runs before the try, so a failure while preparing or locking does not reach the unlock
    // below.
    prepareDirectory(targetDirectory, createCallback, clearCallback);
    final V result;
    // The catch lists every exception type the callable may throw, so any failure releases the
    // lock. On success the lock stays held by the returned objectbase.
    try {
      result = callable.call();
    }catch (IOException | ObjectbaseException | InterruptedException | ObjectbaseAccessException | Error | RuntimeException e) {
      // release the directory lock when the callable fails
      FileSystemLocks.unlockDirectoryIfLocked(targetDirectory);
      // Rethrows with its precise type, so callers see the same exception as the callable threw.
      throw e;
    }
    return result;
  }

  /**
   * For callables that do not throw ObjectbaseAccessException, so their callers need not declare
   * it.
   */
  private static <V> V runWithDirectoryLockUnchecked(
    final @NotNull DirectoryPath targetDirectory,
    final @NotNull ShallCreateDirectoryCallback createCallback,
    final @NotNull ShallClearDirectoryCallback clearCallback,
    final @NotNull DirectoryCallable<V> callable
  ) throws IOException, ObjectbaseException, InterruptedException {
    try {
      return runWithDirectoryLock(targetDirectory, createCallback, clearCallback, callable);
    } catch (final ObjectbaseAccessException e) {
      // not expected from the callables passed here
      throw new ShouldNeverHappenException(e);
    }
  }

  /**
   * Creates the directory if the callback allows it, then locks and clears it.
   * @param targetDirectory the directory to work on.
   * @param createCallback decides whether the directory is created.
   * @param clearCallback decides whether the directory is cleared.
   * @throws IOException if the directory did not exist and should not be created, or if it could
   *                     not be created, locked or cleared.
   */
  private static void prepareDirectory(
          final @NotNull DirectoryPath targetDirectory,
          final @NotNull ShallCreateDirectoryCallback createCallback,
          final @NotNull ShallClearDirectoryCallback clearCallback) throws IOException {
      // The create callback is asked first. If it declines, the directory must already exist.
      if (createCallback.shallCreateDirectory(targetDirectory)) {
          // An existing directory is left as it is.
          targetDirectory.createIfNotExists();
      } else if (!targetDirectory.exists()) {
          throw new IOException("the directory '"
              + targetDirectory
              + "' does not exist and shall not be created");
      }

      // Runs only once the directory is known to exist. The clear callback decides whether its
      // contents are removed.
      FileSystemLocks.lockAndClearDirectory(targetDirectory, clearCallback);
  }
}
