/*
 * Fills a transient objectbase with one shelf holding two books, then beams it into an in-memory
 * tunnel before each test. Each test materializes new objectbases from that tunnel through
 * start(), as transient copies, as a single file, or into a directory of file generations. The
 * tests check that copies are independent of the source and that the UUID is copied only on
 * request. They also check that a truncated stream fails without leaving files or a held lock, and
 * that an existing target file is kept. The source is closed after every test.
 */
package com.calnolio.objectbase.test;

import com.calnolio.base.io.ram.RamTunnels;
import com.calnolio.base.io.ram.WRamTunnel;
import com.calnolio.file.FilePath;
import com.calnolio.file.JdkFileBridge;
import com.calnolio.objectbase.FileBasedObjectbase;
import com.calnolio.objectbase.Objectbase;
import com.calnolio.objectbase.ObjectbaseException;
import com.calnolio.objectbase.ObjectbaseOptions;
import com.calnolio.objectbase.Objectbases;
import com.calnolio.objectbase.ReadChannelOptions;
import com.calnolio.objectbase.test.model.Book;
import com.calnolio.objectbase.test.model.Shelf;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.calnolio.objectbase.test.Fixtures.describe;
import static com.calnolio.objectbase.test.Fixtures.dirOf;
import static com.calnolio.objectbase.test.Fixtures.names;
import static com.calnolio.objectbase.test.Fixtures.open;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 16: beam an objectbase into a tunnel and materialize new objectbases from it. */
class BeamTest {

    /**
     * JUnit supplies a fresh directory for each test, and directory() creates named subdirectories
     * in it so that every file-based target starts empty.
     */
    @TempDir
    Path temp;
    private Objectbase source;
    /**
     * Written once per test by beam in setup. Tests then call start() on it more than once, for
     * example twice for two copies in one test.
     */
    private final WRamTunnel beamed = RamTunnels.of();

    @BeforeEach
    void beamAShelfWithTwoBooks() throws Exception {
        // Stored objects and roots are changed only inside executeWrite. count(2) fills the middle
        // field of the describe format "label count [titles]", which gives "a 2 [b1, b2]".
        source = Objectbases.createTransient();
        source.executeWrite("fill", () -> {
            final Shelf shelf = new Shelf("a");
            shelf.count(2);
            shelf.books().inject(new Book("b1"));
            shelf.books().inject(new Book("b2"));
            source.addRoot(1, shelf);
        });
        // Beaming after the write has committed puts the filled shelf into the tunnel.
        source.beam(beamed);
    }

    @AfterEach
    void closeSource() throws Exception {
        source.close();
    }

    @Test
    void aBeamedObjectbaseMaterializesAsAnIndependentCopy() throws Exception {
        try (Objectbase copy = Objectbases.createTransientFromTunnel(beamed.start(), ObjectbaseOptions.of())) {
            assertEquals("a 2 [b1, b2]", describe(copy));
            // One change is made in the copy and a different one in the source. Describing both
            // then shows that neither sees the other's change: the copy gives "a 2 [copy, b2]" and
            // the source gives "source 2 [b1, b2]".
            copy.executeWrite("change copy", () -> copy.<Shelf>getRoot(1).books().get(0).title("copy"));
            source.executeWrite("change source", () -> source.<Shelf>getRoot(1).label("source"));
            assertEquals("a 2 [copy, b2]", describe(copy));
            assertEquals("source 2 [b1, b2]", describe(source));
        }
    }

    @Test
    void fileBasedCopiesStoreTheBeamedContent() throws Exception {
        final Path single = directory("single");
        // The target file is named getFileName(0) so that Fixtures.open, used by reopened(), finds
        // it as existing data. Closing first releases the lock before the reopen.
        Objectbases.createFileBasedFromTunnel(dirOf(single).filePathOf(FileBasedObjectbase.getFileName(0)), beamed.start(), ObjectbaseOptions.of()).close();
        assertEquals("a 2 [b1, b2]", reopened(single));
        final Path generations = directory("generations");
        // Opening and closing first leaves the directory holding an objectbase with the "first"
        // shelf. The assertions then show that initFileBasedFromTunnel yields the beamed content
        // there, both while it is open and after a reopen.
        open(generations, ObjectbaseOptions.of()).close();
        try (Objectbase copy = Objectbases.initFileBasedFromTunnel(dirOf(generations), ObjectbaseOptions.of(), beamed.start())) {
            assertEquals("a 2 [b1, b2]", describe(copy));
        }
        assertEquals("a 2 [b1, b2]", reopened(generations));
    }

    @Test
    void theCopyTakesTheSourceUuidOnlyWhenAsked() throws Exception {
        // With default options the copy gets a UUID different from the source's. The option
        // doCopyUUIDFromChannel makes the second copy take the source's UUID.
        try (Objectbase copy = Objectbases.createTransientFromTunnel(beamed.start(), ObjectbaseOptions.of());
             Objectbase same = Objectbases.createTransientFromTunnel(beamed.start(),
                 ObjectbaseOptions.of(ReadChannelOptions.of().doCopyUUIDFromChannel()))) {
            assertNotEquals(source.uuid(), copy.uuid());
            assertEquals(source.uuid(), same.uuid());
        }
    }

    @Test
    void aBrokenTunnelFailsAndLeavesNoFileOrLockBehind() throws Exception {
        // readRemaining returns every beamed byte, and half keeps the first bytes.length / 2 of
        // them. For example, 1000 bytes become 500, so the stream ends partway through the
        // content.
        final byte[] bytes = beamed.start().readRemaining();
        final byte[] half = Arrays.copyOf(bytes, bytes.length / 2);
        // Loading the truncated stream transiently throws ObjectbaseException, and its message
        // starts with "Failed to load objectbase".
        assertTrue(assertThrows(ObjectbaseException.class,
            () -> Objectbases.createTransientFromTunnel(RamTunnels.wrap(half), ObjectbaseOptions.of()))
            .getMessage().startsWith("Failed to load objectbase"));
        final Path dir = directory("broken");
        final FilePath file = dirOf(dir).filePathOf(FileBasedObjectbase.getFileName(0));
        // Both file-based routes must fail on the same truncated bytes.
        assertThrows(ObjectbaseException.class,
            () -> Objectbases.createFileBasedFromTunnel(file, RamTunnels.wrap(half), ObjectbaseOptions.of()));
        assertThrows(ObjectbaseException.class,
            () -> Objectbases.initFileBasedFromTunnel(dirOf(dir), ObjectbaseOptions.of(), RamTunnels.wrap(half)));
        // names() lists the directory, so an empty list means that neither the objectbase file nor
        // the lock file remains after the three failures.
        assertEquals(List.of(), names(dir));
        open(dir, ObjectbaseOptions.of()).close(); // the lock was released
    }

    @Test
    void anExistingTargetFileIsNeitherOverwrittenNorDeleted() throws Exception {
        // The target already exists with the content "keep". Creation must throw IOException and
        // leave that content unchanged.
        final Path existing = Files.writeString(temp.resolve("existing.ln20"), "keep");
        assertThrows(IOException.class, () -> Objectbases.createFileBasedFromTunnel(
            JdkFileBridge.toFilePath(existing), beamed.start(), ObjectbaseOptions.of()));
        assertEquals("keep", Files.readString(existing));
    }

    private Path directory(String name) throws IOException {
        // Files.createDirectory throws if the name already exists, so each name can be used only
        // once per test.
        return Files.createDirectory(temp.resolve(name));
    }

    /**
     * Opens through Fixtures.open, whose init action runs only for an empty directory, so the
     * description reflects what was stored. try-with-resources closes the objectbase and releases
     * its lock once the description is built.
     */
    private static String reopened(Path dir) throws Exception {
        try (Objectbase ob = open(dir, ObjectbaseOptions.of())) {
            return describe(ob);
        }
    }
}
