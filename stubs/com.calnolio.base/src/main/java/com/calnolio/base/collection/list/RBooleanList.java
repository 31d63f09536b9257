/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection.list;

/** Read view of a boolean list. */
public interface RBooleanList {
    int size();

    default boolean isEmpty() {
        return size() == 0;
    }

    boolean get(int index);

    /** A copy of the values. */
    boolean[] toArray();
}
