package com.calnolio.objectbase._changes;

import com.calnolio.base.superjava.EnhancedBySuperJava;

import org.jetbrains.annotations.Nullable;

/**
 * Simple type to carry two arbitrary values.
 */
@EnhancedBySuperJava
final class ValuePair {

    /**
     * The key is fixed at construction; the value can be reassigned within the package.
     */
    @Nullable private final Object key;
    @Nullable Object value;

    ValuePair(@Nullable Object key, @Nullable Object value) {
        this.key = key;
        this.value = value;
    }
}
