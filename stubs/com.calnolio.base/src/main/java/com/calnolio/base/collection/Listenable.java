/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection;

import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * Listener registration of a mutable collection or solo. Changed and will-change listeners
 * receive a {@link ChangeEvent} after and before each public change; invalidation listeners get
 * the source after it. On an objectbased instance a registration is itself a change and needs a
 * write transaction.
 */
public interface Listenable {
    void injectChangedListener(Consumer<? extends ChangeEvent<?, ?>> listener);

    void extractChangedListener(Consumer<? extends ChangeEvent<?, ?>> listener);

    /** Removes every changed listener the predicate accepts. */
    void extractChangedListenerByPredicate(Predicate<?> predicate);

    void injectWillChangeListener(Consumer<? extends ChangeEvent<?, ?>> listener);

    void extractWillChangeListener(Consumer<? extends ChangeEvent<?, ?>> listener);

    void extractWillChangeListenerByPredicate(Predicate<?> predicate);

    void injectInvalidationListener(InvalidationListener listener);

    void extractInvalidationListener(InvalidationListener listener);

    /** The listener is told when the listeners of the source change. */
    void injectListenersChangedListener(InvalidationListener listener);

    void extractListenersChangedListener(InvalidationListener listener);
}
