/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The change event of every base collection and solo: the name of the public operation (e.g.
 * "inject", "extractAt", "force", "set") with its arguments. Its replication is a copy without the
 * source, so it can outlive the transaction.
 */
public final class CollectionChange implements ChangeEvent<RCollection<?>, CollectionChange>, ChangeEventReplication {
    private final @Nullable Object source;
    private final int sourceOid;
    private final String operation;
    private final List<Object> arguments;

    public CollectionChange(@Nullable Object source, int sourceOid, String operation, Object... arguments) {
        this(source, sourceOid, operation, Collections.unmodifiableList(Arrays.asList(arguments.clone())));
    }

    private CollectionChange(@Nullable Object source, int sourceOid, String operation, List<Object> arguments) {
        this.source = source;
        this.sourceOid = sourceOid;
        this.operation = operation;
        this.arguments = arguments;
    }

    /** The changed collection or solo; null in a replication. */
    public @Nullable Object source() {
        return source;
    }

    /** The oid the source had when it changed (0 if it was not objectbased yet). */
    public int sourceOid() {
        return sourceOid;
    }

    public String operation() {
        return operation;
    }

    public List<Object> arguments() {
        return arguments;
    }

    @Override
    public CollectionChange replicate() {
        return new CollectionChange(null, sourceOid, operation, arguments);
    }

    @Override
    public String toString() {
        return operation + arguments + (sourceOid != 0 ? " on oid " + sourceOid : "");
    }
}
