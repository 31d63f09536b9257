/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection.list;

/** Read view of a long list. */
public interface RLongList {
    int size();

    default boolean isEmpty() {
        return size() == 0;
    }

    long get(int index);

    /** A copy of the values. */
    long[] toArray();
}
