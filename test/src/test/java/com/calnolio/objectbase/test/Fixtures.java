package com.calnolio.objectbase.test;

import com.calnolio.file.DirectoryPath;
import com.calnolio.file.JdkFileBridge;
import com.calnolio.objectbase.FileBasedObjectbase;
import com.calnolio.objectbase.Objectbase;
import com.calnolio.objectbase.ObjectbaseOptions;
import com.calnolio.objectbase.Objectbases;
import com.calnolio.objectbase.TransactionDetails;
import com.calnolio.objectbase.test.model.Book;
import com.calnolio.objectbase.test.model.Shelf;
import com.calnolio.objectbase.txn.ObjectbaseAccess;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.fail;

/** Steps the tests share: a stored shelf, a directory-based objectbase and what they hold. */
final class Fixtures {

    static final String LOCK = "application.lock";

    private Fixtures() {
    }

    /** Adds Shelf "a" as root 1 and returns the stored instance (not a copy). */
    static Shelf storedShelf(Objectbase ob) throws Exception {
        ob.executeWrite("init", () -> ob.addRoot(1, new Shelf("a")));
        return ob.executeRead("root", ObjectbaseAccess.DoNotCloneResult.of(() -> ob.getRoot(1)));
    }

    static DirectoryPath dirOf(Path dir) {
        return JdkFileBridge.toDirectoryPath(dir);
    }

    /** Opens dir; the init action (only run for an empty directory) adds a Shelf labelled "first". */
    static FileBasedObjectbase open(Path dir, ObjectbaseOptions options) throws Exception {
        return Objectbases.initFileBased(dirOf(dir), options, () -> Objectbase.current().addRoot(1, new Shelf("first")));
    }

    static void addBook(Objectbase ob, String title) throws Exception {
        ob.executeWrite("add " + title, () -> ob.<Shelf>getRoot(1).books().inject(new Book(title)));
    }

    /** The root shelf as "label count [titles]". */
    static String describe(Objectbase ob) throws Exception {
        return ob.executeRead("describe", () -> {
            final Shelf shelf = ob.getRoot(1);
            final StringBuilder titles = new StringBuilder();
            shelf.books().forEach(b -> titles.append(titles.length() == 0 ? "" : ", ").append(b.title()));
            return shelf.label() + " " + shelf.count() + " [" + titles + "]";
        });
    }

    /** The names of the files in dir, sorted. */
    static List<String> names(Path dir) throws IOException {
        try (Stream<Path> files = Files.list(dir)) {
            return files.map(file -> file.getFileName().toString()).sorted().toList();
        }
    }

    /** Waits until a transaction of that name is pending and returns its identifier. */
    static long awaitPending(Objectbase ob, String name) throws InterruptedException {
        for (int i = 0; i < 6000; i++) {
            final TransactionDetails pending = ob.readStatistics(s -> s.pendingTransactions().firstMatchOrNull(d -> d.name.equals(name)));
            if (pending != null) {
                return pending.identifier;
            }
            Thread.sleep(10);
        }
        return fail("'" + name + "' never became pending");
    }
}
