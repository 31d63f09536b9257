/*
 * Walks a throwable and its chain of causes, returning true as soon as one is an instance of the
 * searched type or a subtype; a null start returns false.
 */
package com.calnolio.objectbase._internal;

import com.calnolio.base.superjava.EnhancedBySuperJava;

import org.jetbrains.annotations.Nullable;

@EnhancedBySuperJava
final class ExceptionCauses {
    private ExceptionCauses() {
        // static always
    }

    static boolean hasCauseOfType(@Nullable Throwable t, Class<? extends Throwable> search) {
        @Nullable Throwable e = t;
        while (e != null) {
            if (search.isAssignableFrom(e.getClass())) {
                return true;
            }
            e = e.getCause();
        }
        return false;
    }
}
