/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection;

/** Writable collection. */
public interface WCollection<E> extends RCollection<E>, Listenable {
    void clear();
}
