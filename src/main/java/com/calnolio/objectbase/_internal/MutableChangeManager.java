package com.calnolio.objectbase._internal;

import com.calnolio.base.scotty.underthehood.ValueReader;
import com.calnolio.base.scotty.underthehood.ValueWriter;
import com.calnolio.base.scotty.underthehood.objectbase.Objectbased;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.objectbase.txn._internal.WriteTxnImpl;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Tracks and transfers one collection type's pending changes. beamChanges and applyChanges are
 * counterparts: applyChanges must read back the layout beamChanges writes.
 */
@EnhancedBySuperJava
public interface MutableChangeManager<COLL extends Objectbased> {

    /** Writes the changes of the collection through for the given revision. */
    void writeThrough(@NotNull COLL coll, @NotNull Revision readRevision);

    /** Clears all recorded changes on this collection. */
    void clearChanges(@NotNull COLL coll, @NotNull Revision readRevision);

    /** Returns {@code true} if the collection contains any changes. */
    boolean containsChanges(@NotNull COLL coll);

    // I/O

    /** Writes the changes of the collection to the given {@link ValueWriter}. */
    void beamChanges(@NotNull COLL coll, @NotNull Revision readRevision, @NotNull WriteTxnImpl<?> txnImpl,
                     @NotNull ValueWriter w) throws IOException;

    /** Reads changes from the given {@link ValueReader} and applies them to the collection. */
    void applyChanges(@NotNull COLL coll, @NotNull ValueReader r, @NotNull WriteTxnImpl<?> txnImpl)
        throws IOException;
}
