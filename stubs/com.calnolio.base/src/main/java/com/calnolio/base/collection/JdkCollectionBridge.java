/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection;

import com.calnolio.base.collection._impl.IListImpl;
import com.calnolio.base.collection.iterate.ObjectIterable;

import org.eclipse.collections.impl.list.mutable.FastList;

/** Bridges JDK collections to this API. */
public final class JdkCollectionBridge {
    private JdkCollectionBridge() {
    }

    /** An immutable copy of the iterable's elements, in its order. */
    public static <E> ObjectIterable<E> asYdkObjectIterable(Iterable<? extends E> iterable) {
        FastList<E> items = FastList.newList();
        iterable.forEach(items::add);
        return IListImpl.owning(items);
    }
}
