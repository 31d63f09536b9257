package com.calnolio.objectbase._changes;

import com.calnolio.base.superjava.EnhancedBySuperJava;

import org.jetbrains.annotations.Nullable;

/**
 * Simple type to carry two arbitrary values.
 */
@EnhancedBySuperJava
final class ValuePair {

    /**
     * The old value is fixed at construction; the value can be reassigned within the package.
     */
    @Nullable private final Object oldValue;
    @Nullable Object value;

    ValuePair(@Nullable Object oldValue, @Nullable Object value) {
        this.oldValue = oldValue;
        this.value = value;
    }
}
