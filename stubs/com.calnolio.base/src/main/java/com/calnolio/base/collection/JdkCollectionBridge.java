/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection;

import com.calnolio.base.collection.iterate.ObjectIterable;

/** Bridges JDK collections to this API. */
public final class JdkCollectionBridge {
    private JdkCollectionBridge() {
    }

    public static <E> ObjectIterable<E> asYdkObjectIterable(Iterable<? extends E> iterable) {
        throw new UnsupportedOperationException();
    }
}
