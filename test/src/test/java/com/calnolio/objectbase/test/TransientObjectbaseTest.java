package com.calnolio.objectbase.test;

import com.calnolio.objectbase.Objectbase;
import com.calnolio.objectbase.Objectbases;
import com.calnolio.objectbase.test.model.Shelf;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Job 1: a transient objectbase with roots and read/write transactions. */
class TransientObjectbaseTest {

    @Test
    void aCommittedRootIsSeenByALaterRead() throws Exception {
        try (Objectbase ob = Objectbases.createTransient()) {
            ob.executeWrite("init", () -> ob.addRoot(1, new Shelf("a")));
            assertEquals("a", ob.executeRead("read", () -> ob.<Shelf>getRoot(1).label()));
        }
    }
}
