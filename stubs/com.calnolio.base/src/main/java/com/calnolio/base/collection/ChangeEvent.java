/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection;

/** A change of a collection, handed to its changed and will-change listeners. */
@SuppressWarnings("rawtypes")
public interface ChangeEvent<S extends RCollection, R extends ChangeEventReplication> {
    /** A detached copy of this event that outlives the transaction. */
    R replicate();
}
