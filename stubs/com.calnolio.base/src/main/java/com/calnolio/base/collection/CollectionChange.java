/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The change event of every base collection and solo: the name of the public operation (e.g.
 * "inject", "extractAt", "force") with its arguments. It holds no reference to its source, so it
 * is its own replication and can outlive the transaction.
 */
public final class CollectionChange implements ChangeEvent<RCollection<?>, CollectionChange>, ChangeEventReplication {
    private final String operation;
    private final List<Object> arguments;

    public CollectionChange(String operation, Object... arguments) {
        this.operation = operation;
        this.arguments = Collections.unmodifiableList(Arrays.asList(arguments.clone()));
    }

    public String operation() {
        return operation;
    }

    @Override
    public CollectionChange replicate() {
        return this;
    }

    @Override
    public String toString() {
        return operation + arguments;
    }
}
