/*
 * Tests updateBackup on a file-based objectbase in a temporary directory. A new generation leaves
 * only the lock and that generation's file, and every book survives a reopen. The call is refused
 * when the write channel ID is already in use or when generation 0 is requested.
 */
package com.calnolio.objectbase.test;

import com.calnolio.objectbase.FileBasedObjectbase;
import com.calnolio.objectbase.ObjectbaseOptions;
import com.calnolio.objectbase.WriteChannelOptions;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.calnolio.objectbase.test.Fixtures.LOCK;
import static com.calnolio.objectbase.test.Fixtures.addBook;
import static com.calnolio.objectbase.test.Fixtures.describe;
import static com.calnolio.objectbase.test.Fixtures.names;
import static com.calnolio.objectbase.test.Fixtures.open;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 14: updateBackup writes a fresh snapshot generation while the objectbase runs (viewer mode: ViewerModeTest). */
class BackupTest {

    @Test
    void updateBackupWritesANewGenerationAndPrunes(@TempDir Path dir) throws Exception {
        final StringBuilder titles = new StringBuilder();
        try (FileBasedObjectbase ob = open(dir, ObjectbaseOptions.of())) {
            // Adds b0 to b19 while building "b0, b1, ..., b19, ". Appending "after]" then gives
            // the expected list once the book after has been added.
            for (int i = 0; i < 20; i++) {
                addBook(ob, "b" + i);
                titles.append("b").append(i).append(", ");
            }
            ob.updateBackup(1, WriteChannelOptions.of());
            // Generation 0's file is gone from the listing, leaving only the lock and generation
            // 1's file.
            assertEquals(List.of(LOCK, FileBasedObjectbase.getFileName(1)), names(dir));
            addBook(ob, "after");
        }
        try (FileBasedObjectbase ob = open(dir, ObjectbaseOptions.of())) {
            assertEquals("first 0 [" + titles + "after]", describe(ob));
        }
    }

    @Test
    void updateBackupIsRefusedWithTheChannelIdInUseOrNoGeneration(@TempDir Path dir) throws Exception {
        try (FileBasedObjectbase ob = open(dir, ObjectbaseOptions.of().writeChannelOptions(WriteChannelOptions.of("file")))) {
            // Reusing the channel ID "file", which the open objectbase already writes through, is
            // refused with IllegalStateException.
            IllegalStateException e = assertThrows(IllegalStateException.class, () -> ob.updateBackup(2, WriteChannelOptions.of("file")));
            assertTrue(e.getMessage().startsWith("Channel ID file is already in use"), e.getMessage());
            // the new generation's file is removed again
            assertEquals(List.of(LOCK, FileBasedObjectbase.getFileName(0)), names(dir));
            // Generation 0 is the one already in the directory, and asking for it fails with
            // IllegalArgumentException.
            assertThrows(IllegalArgumentException.class, () -> ob.updateBackup(0, WriteChannelOptions.of()));
        }
    }
}
