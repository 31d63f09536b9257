/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection.list;

import com.calnolio.base.collection._impl.IIntListImpl;

import java.util.Arrays;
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

    default int first() {
        return get(0);
    }

    default int last() {
        return get(size() - 1);
    }

    /** The mapped values as a new immutable list. */
    default IIntList map(IntUnaryOperator mapper) {
        return IIntListImpl.of(Arrays.stream(toArray()).map(mapper).toArray());
    }
}
