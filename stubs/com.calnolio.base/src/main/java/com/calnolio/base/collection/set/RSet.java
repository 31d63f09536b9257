/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection.set;

import com.calnolio.base.collection.RCollection;

/** Read view of a set. */
public interface RSet<E> extends RCollection<E> {
    boolean contains(Object element);
}
