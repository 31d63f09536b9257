/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection.solo;

import org.jetbrains.annotations.Nullable;

/** A holder of one object or none. */
public interface ROptional<T> extends RSolo<T> {
    @Nullable T getOrNull();
}
