/*
 * Contract for reading a snapshot entry by entry. Each read hands the next entry to an extraction
 * function over a materializer, while limit, getReadBytes and the reference handler let callers
 * cap and track what gets materialized.
 */
package com.calnolio.objectbase._internal;

import com.calnolio.base.io.sugar.IoFunction;
import com.calnolio.base.scotty.SafeMaterializer;
import com.calnolio.base.superjava.EnhancedBySuperJava;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@EnhancedBySuperJava
interface SnapshotReader extends AutoCloseable {
    @Override
    void close() throws IOException;

    @Nullable <E> E read(@NotNull IoFunction<SafeMaterializer, E> extraction) throws IOException;

    void limit(long limitBytes);
    long getReadBytes();

    @NotNull String debugInfo();

    @NotNull SnapshotMaterializerReferenceHandler referenceHandler();
}
