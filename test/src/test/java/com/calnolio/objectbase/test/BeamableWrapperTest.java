/*
 * Stores a BeamableWrapper of a book inside an Archive root and shows that it keeps the book's
 * state from the moment it was wrapped. Later renames of the original do not reach it, and the
 * wrapped state survives beaming into a new objectbase. A second test shows that creating or
 * reading a wrapper needs an open transaction, and that wrappers of books with equal titles
 * compare equal.
 */
package com.calnolio.objectbase.test;

import com.calnolio.base.io.ram.RamTunnels;
import com.calnolio.base.io.ram.WRamTunnel;
import com.calnolio.objectbase.BeamableWrapper;
import com.calnolio.objectbase.Objectbase;
import com.calnolio.objectbase.ObjectbaseOptions;
import com.calnolio.objectbase.Objectbases;
import com.calnolio.objectbase.test.model.Archive;
import com.calnolio.objectbase.test.model.Book;
import com.calnolio.objectbase.test.model.Shelf;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** Job 18: a BeamableWrapper in a persistent field keeps a by-value copy. */
class BeamableWrapperTest {

    @Test
    void aWrappedBookKeepsItsStateAfterTheOriginalChanges() throws Exception {
        try (Objectbase ob = Objectbases.createTransient()) {
            ob.executeWrite("init", () -> {
                final Shelf shelf = new Shelf("s");
                shelf.books().inject(new Book("old"));
                ob.addRoot(1, shelf);
            });
            // The wrapper is built in its own write, after "init" has committed, so it captures
            // the book while its title is still "old".
            ob.executeWrite("wrap", () -> ob.addRoot(2, new Archive(BeamableWrapper.of(ob.<Shelf>getRoot(1).books().get(0)))));
            // Renaming the original afterwards changes the shelf but not the wrapped copy. Reading
            // both therefore gives "old new".
            ob.executeWrite("change", () -> ob.<Shelf>getRoot(1).books().get(0).title("new"));
            assertEquals("old new", ob.executeRead("read",
                () -> ob.<Archive>getRoot(2).copy().get().title() + " " + ob.<Shelf>getRoot(1).books().get(0).title()));
            final WRamTunnel beamed = RamTunnels.of();
            ob.beam(beamed);
            // After a beam, the materialized objectbase still reads "old" from the wrapper.
            try (Objectbase copy = Objectbases.createTransientFromTunnel(beamed.start(), ObjectbaseOptions.of())) {
                assertEquals("old", copy.executeRead("read", () -> copy.<Archive>getRoot(2).copy().get().title()));
            }
        }
    }

    @Test
    void wrappersNeedATransactionAndCompareByTheirBytes() throws Exception {
        // Outside any transaction, BeamableWrapper.of throws IllegalStateException with the
        // message "Failed to convert Beamable".
        assertEquals("Failed to convert Beamable",
            assertThrows(IllegalStateException.class, () -> BeamableWrapper.of(new Book("a"))).getMessage());
        try (Objectbase ob = Objectbases.createTransient()) {
            final BeamableWrapper<Book> a = ob.executeRead("wrap", () -> BeamableWrapper.of(new Book("a")));
            // Wrappers of two separate books both titled "a" are equal, and a wrapper of a book
            // titled "b" is not equal to them.
            assertEquals(a, ob.executeRead("wrap", () -> BeamableWrapper.of(new Book("a"))));
            assertNotEquals(a, ob.executeRead("wrap", () -> BeamableWrapper.of(new Book("b"))));
            // Calling get() outside a transaction fails in the same way that wrapping does.
            assertThrows(IllegalStateException.class, a::get);
        }
    }
}
