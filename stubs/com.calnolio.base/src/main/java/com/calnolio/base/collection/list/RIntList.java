/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection.list;

/** Read view of a int list. */
public interface RIntList {
    int size();

    default boolean isEmpty() {
        return size() == 0;
    }

    int get(int index);

    int first();

    int last();

    IIntList map(java.util.function.IntUnaryOperator mapper);
}
