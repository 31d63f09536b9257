/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection;

import com.calnolio.base.collection.iterate.ObjectIterable;

/** Read view of a collection. */
public interface RCollection<E> extends ObjectIterable<E> {
}
