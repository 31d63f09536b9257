/*
 * Guards directories against concurrent objectbase use by holding an operating-system file lock on
 * an application.lock file inside each one, and tracks those locks in a static map keyed by
 * directory. lockAndClearDirectory refuses a directory that is already in the map. Otherwise it
 * takes the file lock with tryLock, writes the process id into the lock file and records the lock,
 * and if the callback asks, it deletes everything in the directory except the lock file. Unlocking
 * looks the lock up in the map, truncates and deletes the lock file, releases and closes the lock,
 * and removes the map entry. Each map access is synchronized on the map itself.
 */
package com.calnolio.objectbase._internal;

import com.calnolio.base.io.sugar.IoIterable;
import com.calnolio.base.io.sugar.IoPredicate;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.file.DirectoryPath;
import com.calnolio.file.FileSystemPath;
import com.calnolio.file.JdkFileBridge;
import com.calnolio.file.ShallClearDirectoryCallback;

import java.io.IOException;
import java.io.Writer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

@EnhancedBySuperJava
public final class FileSystemLocks {
    
    public static final Logger LOGGER = LogManager.getLogger("FileSystemLocks");
    
    /**
     * File locks currently held by this process, keyed by directory.
     */
    static final Map<DirectoryPath, FileLock> locksByPath = new HashMap<>();
    
    static final String LOCK_FILE_NAME = "application.lock";

    private FileSystemLocks() {
        // this is a utility class
    }
    
    /**
     * Matches by name alone, so any entry called application.lock is kept. clearDirectory uses
     * this filter so the held lock file is not deleted while it is locked.
     */
    public static final IoPredicate<@NotNull ? super FileSystemPath> FILTER_TO_SKIP_LOCK_FILES =
        path -> !path.name().equals(LOCK_FILE_NAME);
    
    public static void lockAndClearDirectory(@NotNull DirectoryPath path,
                                             @NotNull ShallClearDirectoryCallback callback)
            throws IOException {
        // Holding the map monitor for the whole call makes the check, the acquire and the put
        // atomic against other threads in this process.
        synchronized(locksByPath) {
            // The map check comes first because FileChannel.tryLock on a region already locked
            // within this JVM throws OverlappingFileLockException instead of returning null.
            if(locksByPath.containsKey(path)) {
                throw new IOException("lockAndClearDirectory(): directory is already in use for "
                                      + "Objectbase access in the local process: " + path);
            }
            final FileLock fileLock = acquireLock(path);
            // A null result means tryLock found the file locked by another process. Nothing was
            // put in the map, so nothing needs unlocking.
            if(fileLock == null)
                throw new IOException("lockAndClearDirectory(): directory is already in use for "
                                      + "Objectbase access: " + path);
            try {
                // The lock is recorded before the clear so the failure path below can find it.
                // Otherwise unlockDirectory would throw IllegalStateException for an unknown
                // directory.
                locksByPath.put(path, fileLock);
                if(callback.shallClearDirectory(path))
                    clearDirectory(path);
            }
            catch(IOException | RuntimeException | Error e) {
                // A failure in the callback or in the clear releases the lock through
                // unlockDirectory, then the original exception is rethrown.
                unlockDirectory(path);
                throw e;
            }
        }
    }
    
    public static void unlockDirectoryIfLocked(@NotNull DirectoryPath path) {
        synchronized(locksByPath) {
            FileLock fileLock = locksByPath.get(path);
            try {
                // A directory that is not in the map is silently ignored here, whereas
                // unlockDirectory throws for it.
                if(fileLock != null)
                    unlockDirectory(path);
            }
            catch(RuntimeException e) {
                throw e;
            }
        }
    }
    
    static void unlockDirectory(@NotNull DirectoryPath path) {
        synchronized(locksByPath) {
            FileLock fileLock = locksByPath.get(path);
            // An unknown directory is logged as fatal and raised as IllegalStateException.
            if(fileLock == null) {
                final String errText = "unlockDirectory(): unknown directory " + path;
                LOGGER.fatal(errText);
                throw new IllegalStateException(errText);
            }
            try {
                // IOException and RuntimeException from the release are logged and swallowed, so a
                // caller on an error path keeps its own exception. An Error is logged and
                // rethrown.
                releaseLock(fileLock, path);
            }
            catch(IOException | RuntimeException e) {
                LOGGER.fatal("unlockDirectory(): failed to unlock directory " + path, e);
            }
            catch(Error e) {
                LOGGER.fatal("unlockDirectory(): failed to unlock directory " + path, e);
                throw e;
            }
        }
    }

    /**
     * Truncate and delete the lock file, release the lock and close it, then forget the lock.
     */
    private static void releaseLock(@NotNull FileLock fileLock, @NotNull DirectoryPath path)
            throws IOException {
        synchronized(locksByPath) {
            try {
                // The pid is truncated away and the file deleted while the lock is still held, so
                // no other process can take the lock between the release and the delete. The lock
                // is released before its channel is closed.
                fileLock.channel().truncate(0);
                Files.deleteIfExists(lockFilePath(path));
                fileLock.release();
                fileLock.channel().close();
                // Removal comes last, so if any earlier step throws, the entry stays in the map.
                locksByPath.remove(path);
            }
            catch(RuntimeException | IOException | Error e) {
                LOGGER.fatal("destroyFileLock(): caught exception ", e);
                throw e;
            }
        }
    }
    
    /**
     * Acquire an exclusive lock on the directory.
     * 
     * @return null if the lock can not be acquired at this time.
     */
    private static FileLock acquireLock(@NotNull DirectoryPath path) throws IOException {
        FileChannel channel = null;
        FileLock fileLock = null;
        try {
            // CREATE makes the lock file if it is absent. WRITE is needed both for an exclusive
            // tryLock and for writing the pid through this channel.
            channel = FileChannel.open(lockFilePath(path),
                                       StandardOpenOption.CREATE,
                                       StandardOpenOption.WRITE,
                                       StandardOpenOption.READ);
            try {
                // tryLock does not block: it returns null when another process holds the lock.
                fileLock = channel.tryLock();
            }
            catch (OverlappingFileLockException e)  {
                throw new IllegalStateException("getFileLock(): caught unexpected exception, "
                                                + "lock already held in this JVM.", e);
            }
            if(fileLock != null) {
                // Succeeded in acquiring the lock.
                //
                writeProcessId(fileLock);
                return fileLock;
            }
            else {
                // Failed because someone else holds the lock
                //
                channel.close();
                return null;
            }
        }
        catch (RuntimeException | IOException | Error e)  {
            // Copied into final locals because channel and fileLock are reassigned and cannot be
            // captured by the lambdas. The lock is released before the channel is closed, then the
            // exception is logged and rethrown.
            final FileChannel channelToClose = channel;
            final FileLock lockToRelease = fileLock;
            new AbstractObjectbase.Cleanup()
                .attempt(() -> {
                    if(lockToRelease != null)
                        lockToRelease.release();
                })
                .attempt(() -> {
                    if(channelToClose != null)
                        channelToClose.close();
                });
            LOGGER.fatal("getFileLock(): caught exception ", e);
            throw e;
        }
    }
    
    @NotNull
    private static Path lockFilePath(@NotNull DirectoryPath path) throws IOException {
        // Resolves the lock file against the absolute form of the directory, so relative and
        // absolute paths to one directory name the same file.
        return JdkFileBridge.toJdkPath(path).toAbsolutePath().resolve(LOCK_FILE_NAME);
    }

    private static void writeProcessId(FileLock fileLock) throws IOException {
        FileChannel channel = fileLock.channel();
        // Truncating first removes an older pid, so a shorter pid leaves no trailing digits. For
        // example, writing 42 over 12345 without truncation would leave 42345.
        channel.truncate(0L);
        Writer w = Channels.newWriter(channel, StandardCharsets.UTF_8);
        w.write(String.valueOf(ProcessHandle.current().pid()));
        // The writer is flushed but not closed, since closing it would close the channel that the
        // lock belongs to.
        w.flush();
    }
    
    private static void clearDirectory(DirectoryPath directory) throws IOException {
        // try-with-resources closes the listing even when a delete throws. An IOException stops
        // the clear partway and propagates to lockAndClearDirectory, which then unlocks.
        try(IoIterable<FileSystemPath> children = directory.children()) {
            children.filter(FileSystemLocks.FILTER_TO_SKIP_LOCK_FILES)
                    .forEach(child -> {
                        // Each child is converted to the matching existing-path type before it is
                        // deleted.
                        if(child.isExistingDirectory())
                            child.toExistingDirectoryPath().delete();
                        else
                            child.toExistingFilePath().delete();
                    });
        }
    }

}
