/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection._impl;

import java.util.Arrays;
import java.util.Objects;

/** Base of the immutable primitive lists: an array A (int[], long[], ...) never changed after construction. */
abstract class IPrimitiveListBase<A> extends Base {
    final A values;

    IPrimitiveListBase(A values) {
        this.values = values;
    }

    @Override
    public final boolean equals(Object o) {
        return this == o || o != null && o.getClass() == getClass() && Objects.deepEquals(values, ((IPrimitiveListBase<?>) o).values);
    }

    @Override
    public final int hashCode() {
        return Arrays.deepHashCode(new Object[] {values});
    }

    @Override
    public final String toString() {
        return Support.arrayToString(values);
    }
}
