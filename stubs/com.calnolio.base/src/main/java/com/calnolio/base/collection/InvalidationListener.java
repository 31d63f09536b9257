/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection;

/** Told that a collection (or its listeners) changed. */
@FunctionalInterface
public interface InvalidationListener {
    void invalidated(Object source);
}
