/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection;

import java.util.function.Consumer;

/**
 * Changed-listener registration of a mutable collection: a listener receives a {@link ChangeEvent}
 * after each public change. On an objectbased instance a registration is itself a change and
 * needs a write transaction.
 */
public interface Listenable {
    void injectChangedListener(Consumer<? extends ChangeEvent<?, ?>> listener);

    void extractChangedListener(Consumer<? extends ChangeEvent<?, ?>> listener);
}
