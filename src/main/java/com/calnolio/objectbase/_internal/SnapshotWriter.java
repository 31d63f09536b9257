/*
 * Contract for writing a snapshot. write hands a transporter to a consumer, flush and close end
 * pending output, and getWrittenBytes and debugInfo report progress. A set of objectbased solos is
 * gathered through addObjectbasedSolo and read back through objectbasedSolos.
 */
package com.calnolio.objectbase._internal;

import com.calnolio.base.io.sugar.IoConsumer;
import com.calnolio.base.scotty.Transporter;
import com.calnolio.base.scotty.underthehood.objectbase.ObjectbasedSolo;
import com.calnolio.base.superjava.EnhancedBySuperJava;

import java.io.IOException;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

@EnhancedBySuperJava
interface SnapshotWriter extends AutoCloseable {
    @Override
    void close() throws IOException;

    void write(@NotNull IoConsumer<Transporter> consumer) throws IOException;
    void flush() throws IOException;

    long getWrittenBytes();
    @NotNull String debugInfo();

    @NotNull Set<ObjectbasedSolo<?,?>> objectbasedSolos();
    void addObjectbasedSolo(@NotNull ObjectbasedSolo<?,?> objectbasedSolo);
}
