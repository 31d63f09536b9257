/*
 * Covers objectbases stored in files, opened either from a directory through initFileBased or from
 * one file through createFileBased. The tests check that the init action runs only for an empty
 * directory, that the lock file exists only while the objectbase is open, and that commits survive
 * a reopen. They also check refusals: a directory locked in this process or by another process, a
 * missing directory that must not be created, a failing init, zero file generations and an
 * existing target file. Most tests open through Fixtures.open, whose init adds a shelf labelled
 * "first".
 */
package com.calnolio.objectbase.test;

import com.calnolio.base.io.OpenTunnelFailedException;
import com.calnolio.file.FilePath;
import com.calnolio.objectbase.FileBasedObjectbase;
import com.calnolio.objectbase.Objectbase;
import com.calnolio.objectbase.ObjectbaseAccessException;
import com.calnolio.objectbase.ObjectbaseOptions;
import com.calnolio.objectbase.Objectbases;
import com.calnolio.objectbase.test.model.Shelf;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.calnolio.objectbase.test.Fixtures.LOCK;
import static com.calnolio.objectbase.test.Fixtures.addBook;
import static com.calnolio.objectbase.test.Fixtures.describe;
import static com.calnolio.objectbase.test.Fixtures.dirOf;
import static com.calnolio.objectbase.test.Fixtures.names;
import static com.calnolio.objectbase.test.Fixtures.open;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 11: a directory-based objectbase; job 13: a single-file objectbase. */
class FileBasedObjectbaseTest {

    @Test
    void initFileBasedLocksTheDirectoryAndStoresEveryCommit(@TempDir Path dir) throws Exception {
        // Counts init runs across both opens. Only the first open, on an empty directory, should
        // run it, so the count ends at 1.
        AtomicInteger initRuns = new AtomicInteger();
        try (FileBasedObjectbase ob = Objectbases.initFileBased(dirOf(dir), ObjectbaseOptions.of(), () -> {
            initRuns.incrementAndGet();
            Objectbase.current().addRoot(1, new Shelf("first"));
        })) {
            // While the objectbase is open, the directory holds exactly the lock file and the data
            // file named getFileName(0).
            assertEquals(List.of(LOCK, FileBasedObjectbase.getFileName(0)), names(dir));
            addBook(ob, "Dune");
            ob.executeWrite("label", () -> ob.<Shelf>getRoot(1).label("kitchen"));
        }
        // Closing removes the lock file and leaves only the data file.
        assertEquals(List.of(FileBasedObjectbase.getFileName(0)), names(dir));

        // Passes the counter as the init action. Because the directory already holds data, the
        // action is not run, and both earlier commits show as "kitchen 0 [Dune]".
        try (FileBasedObjectbase ob = Objectbases.initFileBased(dirOf(dir), ObjectbaseOptions.of(), initRuns::incrementAndGet)) {
            assertEquals("kitchen 0 [Dune]", describe(ob));
        }
        assertEquals(1, initRuns.get());
    }

    @Test
    void aLockedOrMissingDirectoryIsRefused(@TempDir Path dir) throws Exception {
        Path obDir = Files.createDirectory(dir.resolve("ob"));
        try (FileBasedObjectbase ob = open(obDir, ObjectbaseOptions.of())) {
            // A second open of the same directory in this process is refused while the first is
            // still open.
            IOException e = assertThrows(IOException.class, () -> open(obDir, ObjectbaseOptions.of()));
            assertTrue(e.getMessage().contains("already in use for Objectbase access in the local process"), e.getMessage());
        }

        // another process holds the lock
        Path locker = Files.writeString(dir.resolve("Locker.java"), "public class Locker { public static void main("
                + "String[] a) throws Exception { try (var c = java.nio.channels.FileChannel.open(java.nio.file.Path.of("
                + "a[0]), java.nio.file.StandardOpenOption.WRITE); var l = c.lock()) { System.out.println(\"locked\");"
                + " System.in.read(); } } }");
        // The child opens the lock file with WRITE and no CREATE, so the file has to exist
        // beforehand.
        Files.createFile(obDir.resolve(LOCK));
        // Starts the JDK's own java launcher on the source file, passing the lock path. Merging
        // stderr into stdout lets the loop below reach end of output if the child fails.
        Process other = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                locker.toString(), obDir.resolve(LOCK).toString()).redirectErrorStream(true).start();
        try {
            BufferedReader output = new BufferedReader(new InputStreamReader(other.getInputStream()));
            String line;
            // Reads until the child reports "locked" or its output ends. On end of output line is
            // null, and the assertEquals below fails.
            do {
                line = output.readLine();
            } while (line != null && !line.equals("locked"));
            assertEquals("locked", line);
            IOException e = assertThrows(IOException.class, () -> open(obDir, ObjectbaseOptions.of()));
            // A lock held by another process gives a different message from the in-process case.
            assertTrue(e.getMessage().contains("already in use for Objectbase access: "), e.getMessage());
        } finally {
            // Closing the child's stdin ends its System.in.read(), so it leaves the try block,
            // releasing the lock, and exits. If it has not finished within 60 seconds it is
            // killed.
            other.getOutputStream().close();
            if (!other.waitFor(60, TimeUnit.SECONDS)) {
                other.destroyForcibly();
            }
        }
        // The init action ran during the first open above, so the stored shelf is "first" with no
        // books.
        try (FileBasedObjectbase ob = open(obDir, ObjectbaseOptions.of())) {
            assertEquals("first 0 []", describe(ob));
        }

        Path missing = dir.resolve("missing");
        IOException e = assertThrows(IOException.class,
                () -> open(missing, ObjectbaseOptions.of().shallCreateDirectoryCallback(d -> false)));
        assertTrue(e.getMessage().endsWith("does not exist and shall not be created"), e.getMessage());
        assertFalse(Files.exists(missing));
    }

    @Test
    void aFailedInitLeavesNeitherFileNorLock(@TempDir Path dir) throws Exception {
        // An init action that throws turns into ObjectbaseAccessException, and no data file or
        // lock file is left behind.
        assertThrows(ObjectbaseAccessException.class, () -> Objectbases.initFileBased(dirOf(dir), ObjectbaseOptions.of(),
                () -> { throw new IllegalStateException("init failed"); }));
        assertEquals(List.of(), names(dir));

        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> open(dir, ObjectbaseOptions.of().numberOfFileGenerations(0)));
        assertEquals("numberOfFileGenerations has to be at least 1 but was 0", e.getMessage());
        assertEquals(List.of(), names(dir));
    }

    @Test
    void aForcedReleaseRightAfterInitKeepsTheInitialData(@TempDir Path dir) throws Exception {
        FileBasedObjectbase ob = open(dir, ObjectbaseOptions.of());
        // release(true) is called at once, instead of close. Only the data file remains, and the
        // reopen still sees the shelf that init wrote.
        ob.release(true);
        assertEquals(List.of(FileBasedObjectbase.getFileName(0)), names(dir));
        try (FileBasedObjectbase reopened = open(dir, ObjectbaseOptions.of())) {
            assertEquals("first 0 []", describe(reopened));
        }
    }

    @Test
    void createFileBasedWritesOneFileThatInitFileBasedReopens(@TempDir Path dir) throws Exception {
        // Naming the file getFileName(0) inside the directory lets Fixtures.open reopen it later.
        // While open, only that file exists, with no lock file.
        try (FileBasedObjectbase ob = Objectbases.createFileBased(dirOf(dir).filePathOf(FileBasedObjectbase.getFileName(0)),
                ObjectbaseOptions.of())) {
            ob.executeWrite("root", () -> ob.addRoot(1, new Shelf("attic")));
            addBook(ob, "Emma");
            assertEquals(List.of(FileBasedObjectbase.getFileName(0)), names(dir));
        }
        try (FileBasedObjectbase ob = open(dir, ObjectbaseOptions.of())) {
            assertEquals("attic 0 [Emma]", describe(ob));
        }
    }

    @Test
    void createFileBasedRefusesAnExistingFileAndKeepsIt(@TempDir Path dir) throws Exception {
        // The target already holds the bytes 1, 2, 3. createFileBased throws
        // OpenTunnelFailedException and the bytes stay as they were.
        Path file = Files.write(dir.resolve("taken.ln20"), new byte[]{1, 2, 3});
        FilePath path = dirOf(dir).filePathOf("taken.ln20");
        assertThrows(OpenTunnelFailedException.class, () -> Objectbases.createFileBased(path, ObjectbaseOptions.of()));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(file));
    }
}
