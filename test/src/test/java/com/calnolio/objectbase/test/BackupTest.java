package com.calnolio.objectbase.test;

import com.calnolio.base.collection.list.IList;
import com.calnolio.base.collection.set.ISet;
import com.calnolio.base.scotty.BeamId;
import com.calnolio.objectbase.FileBasedObjectbase;
import com.calnolio.objectbase.Objectbase;
import com.calnolio.objectbase.ObjectbaseException;
import com.calnolio.objectbase.ObjectbaseOptions;
import com.calnolio.objectbase.WriteChannelOptions;
import com.calnolio.objectbase.underthehood.viewer.ExternalClassInformation;
import com.calnolio.objectbase.underthehood.viewer.PrivilegedObjectbaseAccess;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.calnolio.objectbase.test.FileBasedObjectbaseTest.addBook;
import static com.calnolio.objectbase.test.FileBasedObjectbaseTest.content;
import static com.calnolio.objectbase.test.FileBasedObjectbaseTest.dirOf;
import static com.calnolio.objectbase.test.FileBasedObjectbaseTest.names;
import static com.calnolio.objectbase.test.FileBasedObjectbaseTest.open;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 14: updateBackup writes a fresh snapshot generation while the objectbase runs. */
class BackupTest {

    @Test
    void updateBackupWritesANewGenerationAndPrunes(@TempDir Path dir) throws Exception {
        try (FileBasedObjectbase ob = open(dir, ObjectbaseOptions.of())) {
            for (int i = 0; i < 20; i++) {
                addBook(ob, "b" + i);
            }
            ob.updateBackup(1, WriteChannelOptions.of());
            assertEquals(List.of("application.lock", FileBasedObjectbase.getFileName(1)), names(dir));
            addBook(ob, "after");
        }
        try (FileBasedObjectbase ob = open(dir, ObjectbaseOptions.of())) {
            assertTrue(content(ob).endsWith(":b0,b1,b2,b3,b4,b5,b6,b7,b8,b9,b10,b11,b12,b13,b14,b15,b16,b17,b18,b19,after"));
        }
    }

    @Test
    void updateBackupIsRefusedInViewerModeOrWithTheChannelIdInUse(@TempDir Path dir) throws Exception {
        try (FileBasedObjectbase ob = open(dir, ObjectbaseOptions.of().writeChannelOptions(WriteChannelOptions.of("file")))) {
            IllegalStateException e = assertThrows(IllegalStateException.class, () -> ob.updateBackup(2, WriteChannelOptions.of("file")));
            assertTrue(e.getMessage().startsWith("Channel ID file is already in use"), e.getMessage());
            assertEquals(List.of("application.lock", FileBasedObjectbase.getFileName(0)), names(dir));
            assertThrows(IllegalArgumentException.class, () -> ob.updateBackup(0, WriteChannelOptions.of()));
        }

        ExternalClassInformation asStored = new ExternalClassInformation() {
            public String className(BeamId beamId, String name) {
                return name;
            }

            public ISet<Integer> transientFields(BeamId beamId) {
                return ISet.of();
            }

            public IList<String> fieldNames(BeamId beamId, IList<String> names) {
                return names;
            }
        };
        try (Objectbase viewer = PrivilegedObjectbaseAccess.initFileBasedInViewerMode(
                dirOf(dir).filePathOf(FileBasedObjectbase.getFileName(0)), ObjectbaseOptions.of(), asStored)) {
            ObjectbaseException e = assertThrows(ObjectbaseException.class,
                    () -> ((FileBasedObjectbase) viewer).updateBackup(2, WriteChannelOptions.of()));
            assertTrue(e.getMessage().startsWith("updateBackup() cannot be used in Viewer mode or read-only mode"), e.getMessage());
        }
    }
}
