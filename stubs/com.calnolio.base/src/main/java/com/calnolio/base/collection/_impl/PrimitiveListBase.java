/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection._impl;

import com.calnolio.base.scotty.underthehood.objectbase.ChangeManager;
import com.calnolio.base.scotty.underthehood.objectbase.Txn;

import java.lang.reflect.Array;
import java.util.Objects;

/**
 * Base of the mutable primitive lists: the raw content is the first size values of the array A
 * (int[], long[], ...). It implements the underscore operations that need no element type; the
 * subclasses add the typed ones and the routing.
 */
abstract class PrimitiveListBase<A, CM extends ChangeManager<?>> extends MutableBase<CM> {
    A values;
    int size;

    /** Takes over the given values as the content. */
    PrimitiveListBase(A values) {
        reset(values);
    }

    /** The content visible to the transaction, from the change manager. */
    abstract A toArray(Txn txn);

    /** The content visible to the current transaction. */
    final A visible() {
        Txn t = txn();
        return t == null ? _toArray() : toArray(t);
    }

    /** Takes over the given values as the content. */
    final void reset(A values) {
        this.values = values;
        size = Array.getLength(values);
    }

    /** Makes room for n more values. */
    final void grow(int n) {
        if (size + n > Array.getLength(values)) {
            values = Support.copyOf(values, size, Math.max(size + n, 2 * size));
        }
    }

    public final int _size() {
        return size;
    }

    public final A _toArray() {
        return Support.copyOf(values, size, size);
    }

    public final void _inject(A values, int offset, int length) {
        grow(length);
        System.arraycopy(values, offset, this.values, size, length);
        size += length;
    }

    public final void _replaceAt(int index, A values, int offset, int length) {
        System.arraycopy(values, offset, this.values, Objects.checkFromIndexSize(index, length, size), length);
    }

    public final void _trim() {
        values = _toArray();
    }

    public final void _clear() {
        size = 0;
    }

    @Override
    public final String toString() {
        return Support.arrayToString(visible());
    }
}
