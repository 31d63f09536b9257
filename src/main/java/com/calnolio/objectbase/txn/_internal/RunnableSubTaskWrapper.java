/*
 * Adapts a Runnable to the Callable-based sub-task wrapper: the Runnable runs inside a callable
 * that returns null.
 */
package com.calnolio.objectbase.txn._internal;

import com.calnolio.base.superjava.EnhancedBySuperJava;

import org.jetbrains.annotations.NotNull;

@EnhancedBySuperJava
public final class RunnableSubTaskWrapper extends CallableSubTaskWrapper<Void> implements Runnable {

    public RunnableSubTaskWrapper(@NotNull final Runnable runnable) {
        super(() -> {
            runnable.run();
            return null;
        });
    }

    /**
     * Because run cannot throw checked exceptions, any Exception from call is wrapped in an
     * IllegalStateException, runtime exceptions included.
     */
    @Override
    public void run() {
        try {
            call();
        } catch (final Exception e) {
            throw new IllegalStateException("caught exception from run()", e);
        }
    }

}
