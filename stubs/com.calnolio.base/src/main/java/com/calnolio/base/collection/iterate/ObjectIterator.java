/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection.iterate;

import java.util.Iterator;

/** An iterator that yields no nulls. */
public interface ObjectIterator<E> extends Iterator<E> {
}
