/*
 * Collects the failures of a chain of steps so that every step runs, and turns them into one
 * thrown exception at the end; callers chain attempt calls and finish with throwCollected.
 */
package com.calnolio.objectbase._internal;

import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.objectbase.ObjectbaseException;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs each step even if an earlier one threw and keeps what failed; throwCollected rethrows the
 * first failure with the later ones added as suppressed. attempt itself never throws.
 */
@EnhancedBySuperJava
final class ExceptionCollector {

    @FunctionalInterface
    interface Step {
        void run() throws Exception;
    }

    /**
     * Null until the first failure; later failures are attached to it.
     */
    private @Nullable Throwable first;

    @NotNull ExceptionCollector attempt(@NotNull Step step) {
        try {
            step.run();
        } catch (Throwable t) {
            if (first == null) {
                first = t;
            } else if (first != t) {
                first.addSuppressed(t);
            }
        }
        return this;
    }

    void throwCollected() throws ObjectbaseException, IOException {
        Throwable t = first;
        if (t == null) {
            return;
        }
        // The first failure is rethrown as its own type wherever the signature allows it.
        if (t instanceof IOException) {
            throw (IOException) t;
        } else if (t instanceof ObjectbaseException) {
            throw (ObjectbaseException) t;
        } else if (t instanceof RuntimeException) {
            throw (RuntimeException) t;
        } else if (t instanceof Error) {
            throw (Error) t;
        } else {
            // Checked exceptions other than IOException and ObjectbaseException are wrapped in an
            // IOException; an InterruptedException first restores the thread's interrupt flag.
            if (t instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            throw new IOException(t);
        }
    }
}
