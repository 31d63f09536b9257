/*
 * Checks that viewer mode reads a stored objectbase as generic wrappers instead of model objects.
 * writeShelf builds a file in three commits, and view reopens it through
 * PrivilegedObjectbaseAccess with an ExternalClassInformation. Tests read roots and fields only
 * inside executeRead, turning wrapper lists into plain Lists for comparison. One test wraps a live
 * object in a transient objectbase. The last test feeds renamed or extra field names to show how
 * the class information reshapes, or breaks, what the viewer reads.
 */
package com.calnolio.objectbase.test;

import com.calnolio.base.collection.list.IList;
import com.calnolio.base.collection.set.ISet;
import com.calnolio.base.scotty.BeamId;
import com.calnolio.file.FilePath;
import com.calnolio.file.JdkFileBridge;
import com.calnolio.objectbase.FileBasedObjectbase;
import com.calnolio.objectbase.Objectbase;
import com.calnolio.objectbase.ObjectbaseException;
import com.calnolio.objectbase.ObjectbaseOptions;
import com.calnolio.objectbase.Objectbases;
import com.calnolio.objectbase.WriteChannelOptions;
import com.calnolio.objectbase.test.model.Book;
import com.calnolio.objectbase.test.model.Shelf;
import com.calnolio.objectbase.underthehood.viewer.BeamableObjectWrapper;
import com.calnolio.objectbase.underthehood.viewer.ExternalClassInformation;
import com.calnolio.objectbase.underthehood.viewer.PrivilegedObjectbaseAccess;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 19: viewer mode opens a single-file objectbase as generic wrappers and shows its last commit. */
class ViewerModeTest {

    /** Class information that keeps the stored class and field names. */
    static final ExternalClassInformation AS_STORED = info(name -> name, names -> names, ISet.of());

    /**
     * Builds class information from three pieces: className renames every class, while fieldNames
     * and transientFields apply only to Shelf's beam id. Any other beam id keeps its current field
     * names and has no transient fields.
     */
    static ExternalClassInformation info(UnaryOperator<String> className, UnaryOperator<IList<String>> fieldNames,
                                         ISet<Integer> transientFields) {
        return new ExternalClassInformation() {
            @Override
            public String className(BeamId beamId, String curJavaName) {
                return className.apply(curJavaName);
            }

            @Override
            public ISet<Integer> transientFields(BeamId beamId) {
                // With ISet.of(3) and the five-name list in the last test, index 3 is "cache", so
                // only that field is marked transient.
                return beamId.equals(Shelf.BEAM_INFO.beamId()) ? transientFields : ISet.of();
            }

            @Override
            public IList<String> fieldNames(BeamId beamId, IList<String> currentFieldNames) {
                // The returned list replaces the stored Shelf field names by position, so a name
                // at a new position moves which stored value it labels.
                return beamId.equals(Shelf.BEAM_INFO.beamId()) ? fieldNames.apply(currentFieldNames) : currentFieldNames;
            }
        };
    }

    /**
     * Writes shelf.ob: root 7 is Shelf "first" with "Dune"; later commits set label "third", count 3,
     * add "Emma" and retitle "Dune" to "Dune II".
     */
    static FilePath writeShelf(Path dir) throws Exception {
        // The file lives in the per-test temp directory, so each test writes and views a fresh
        // file.
        FilePath file = JdkFileBridge.toFilePath(dir.resolve("shelf.ob"));
        // The writing objectbase is closed before the path is returned, so a viewer only opens the
        // file after all three commits.
        try (FileBasedObjectbase ob = Objectbases.createFileBased(file, ObjectbaseOptions.of())) {
            ob.executeWrite("init", () -> {
                Shelf shelf = new Shelf("first");
                shelf.books().inject(new Book("Dune"));
                ob.addRoot(7, shelf);
            });
            // The label set here is overwritten by the third commit, but count 3 is set only here.
            // Seeing label "third" together with count 3 shows the viewer merges every commit up
            // to the last one.
            ob.executeWrite("second", () -> {
                Shelf shelf = ob.getRoot(7);
                shelf.label("second");
                shelf.count(3);
                shelf.books().inject(new Book("Emma"));
            });
            ob.executeWrite("third", () -> {
                Shelf shelf = ob.getRoot(7);
                shelf.label("third");
                // Index 0 is "Dune", so the expected titles are "Dune II" then "Emma", in
                // insertion order.
                shelf.books().get(0).title("Dune II");
            });
        }
        return file;
    }

    static Objectbase view(FilePath file, ExternalClassInformation info) throws Exception {
        // The returned objectbase is the viewer; the tests expect it to be read-only and to refuse
        // backups.
        return PrivilegedObjectbaseAccess.initFileBasedInViewerMode(file, ObjectbaseOptions.of(), info);
    }

    /** The titles of the book wrappers in the shelf wrapper's "books" list. */
    static List<Object> titles(BeamableObjectWrapper shelf) {
        List<Object> titles = new ArrayList<>();
        // The "books" value must be iterable and hold wrappers, not Book objects; otherwise these
        // casts throw ClassCastException.
        for (Object book : (Iterable<?>) shelf.getFieldData("books")) {
            titles.add(((BeamableObjectWrapper) book).getFieldData("title"));
        }
        return titles;
    }

    /**
     * Copies the IList into a java.util.List so assertEquals can compare it with List.of element
     * by element.
     */
    static List<String> list(IList<String> names) {
        List<String> list = new ArrayList<>();
        names.forEach(list::add);
        return list;
    }

    static Throwable rootCause(Throwable e) {
        // Follows getCause until it is null, so a failure wrapped several times yields the
        // innermost exception.
        return e.getCause() == null ? e : rootCause(e.getCause());
    }

    @Test
    void theViewerShowsTheLastCommitOfEveryObjectAsWrappers(@TempDir Path dir) throws Exception {
        FilePath file = writeShelf(dir);
        try (Objectbase viewer = view(file, AS_STORED)) {
            viewer.executeRead("view", () -> {
                // Only one root was added, with id 7.
                assertArrayEquals(new int[]{7}, PrivilegedObjectbaseAccess.getRootIds().toArray());
                // a wrapper, not a Shelf: the model's class is not used
                Object root = PrivilegedObjectbaseAccess.getRoot(7);
                BeamableObjectWrapper shelf = assertInstanceOf(BeamableObjectWrapper.class, root);
                assertEquals(Shelf.class.getName(), shelf.className());
                // "$oid" comes first, ahead of the stored fields, so "label" sits at index 1; that
                // is why getFieldValue(shelf, 1) returns "third".
                assertEquals(List.of("$oid", "label", "count", "books"), list(shelf.fields()));
                assertEquals("third", shelf.getFieldData("label"));
                // count(3) comes back as the Long 3L, not an Integer.
                assertEquals(3L, shelf.getFieldData("count"));
                assertEquals(List.of("Dune II", "Emma"), titles(shelf));
                assertEquals(List.of("$oid", "label", "count", "books"), list(PrivilegedObjectbaseAccess.getFieldNamesInTunnel(shelf)));
                assertEquals("third", PrivilegedObjectbaseAccess.getFieldValue(shelf, 1));
            });
        }
    }

    @Test
    void theViewerIsReadOnlyAndRejectsUnknownFieldNames(@TempDir Path dir) throws Exception {
        FilePath file = writeShelf(dir);
        try (Objectbase viewer = view(file, AS_STORED)) {
            viewer.executeRead("view", () -> {
                BeamableObjectWrapper shelf = PrivilegedObjectbaseAccess.getRoot(7);
                // "title" is a Book field, so asking the Shelf wrapper for it is rejected instead
                // of returning null.
                IllegalArgumentException unknown = assertThrows(IllegalArgumentException.class, () -> shelf.getFieldData("title"));
                assertEquals("getFieldData(): unknown field name title", unknown.getMessage());
            });
            // an access result is cloned by beaming it, which a wrapper refuses
            Exception copied = assertThrows(Exception.class, () -> viewer.executeRead("copy", () -> PrivilegedObjectbaseAccess.getRoot(7)));
            // The refusal arrives wrapped by executeRead, so its message is taken from the root
            // cause.
            assertEquals("BeamableObjectWrapper is not supposed to be beamed or materialized", rootCause(copied).getMessage());
            // The backup attempt fails with ObjectbaseException before any backup is written; its
            // message must contain the viewer-mode text.
            ObjectbaseException backup = assertThrows(ObjectbaseException.class,
                    () -> ((FileBasedObjectbase) viewer).updateBackup(1, WriteChannelOptions.of()));
            assertTrue(backup.getMessage().contains("updateBackup() cannot be used in Viewer mode"), backup.getMessage());
            assertTrue(viewer.isReadOnly());
        }
    }

    @Test
    void wrapShowsTheFieldsOfALiveObject() throws Exception {
        try (Objectbase ob = Objectbases.createTransient()) {
            ob.executeWrite("init", () -> {
                Shelf shelf = new Shelf("kitchen");
                shelf.count(5);
                shelf.books().inject(new Book("Dune"));
                ob.addRoot(1, shelf);
            });
            ob.executeRead("wrap", () -> {
                // wrap works on a live Shelf in a transient objectbase, with no viewer mode or
                // class information needed.
                BeamableObjectWrapper shelf = BeamableObjectWrapper.wrap(ob.<Shelf>getRoot(1));
                assertEquals(Shelf.class.getName(), shelf.className());
                assertEquals(List.of("$oid", "label", "count", "books"), list(shelf.fields()));
                // Index 0 is "$oid", which is reported as transient.
                assertTrue(shelf.isTransientField(0));
                assertEquals("kitchen", shelf.getFieldData("label"));
                assertEquals(5L, shelf.getFieldData("count"));
                assertEquals(List.of("Dune"), titles(shelf));
            });
        }
    }

    @Test
    void externalClassInformationNamesClassesAndTransientFields(@TempDir Path dir) throws Exception {
        FilePath file = writeShelf(dir);
        // an extra transient field "cache" between count and books; the stream holds no value for it
        ExternalClassInformation info = info(name -> name.replace("test.model", "legacy"), names -> IList.of("$oid", "label", "count", "cache", "books"), ISet.of(3));
        // The replace turns "com.calnolio.objectbase.test.model.Shelf" into
        // "com.calnolio.objectbase.legacy.Shelf".
        try (Objectbase viewer = view(file, info)) {
            viewer.executeRead("view", () -> {
                BeamableObjectWrapper shelf = PrivilegedObjectbaseAccess.getRoot(7);
                assertEquals("com.calnolio.objectbase.legacy.Shelf", shelf.className());
                assertTrue(shelf.isTransientField(3));
                assertFalse(shelf.isTransientField(2));
                // The transient "cache" has no value in the stream, so it reads as null.
                assertNull(shelf.getFieldData("cache"));
                // count keeps index 2 and its value, while books moves to index 4 and still yields
                // both titles.
                assertEquals(3L, shelf.getFieldData("count"));
                assertEquals(List.of("Dune II", "Emma"), titles(shelf));
            });
        }
        // a replayed change names the stored field "label", which the class information renamed
        ExternalClassInformation renamed = info(name -> name, names -> IList.of("$oid", "title", "count", "books"), ISet.of());
        // Opening the viewer itself fails, so close is reached only if opening succeeds. The
        // innermost cause must be an IOException naming the missing field.
        ObjectbaseException failure = assertThrows(ObjectbaseException.class, () -> view(file, renamed).close());
        assertEquals("Unknown field name label", assertInstanceOf(IOException.class, rootCause(failure)).getMessage());
    }
}
