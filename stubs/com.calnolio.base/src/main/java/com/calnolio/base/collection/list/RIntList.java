/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection.list;

import java.util.function.IntUnaryOperator;

/** Read view of an int list. */
public interface RIntList {
    int size();

    default boolean isEmpty() {
        return size() == 0;
    }

    int get(int index);

    /** A copy of the values. */
    int[] toArray();

    int first();

    int last();

    /** The mapped values as a new immutable list. */
    IIntList map(IntUnaryOperator mapper);
}
