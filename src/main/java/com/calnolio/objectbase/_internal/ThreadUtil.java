package com.calnolio.objectbase._internal;

import com.calnolio.base.superjava.EnhancedBySuperJava;

import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Waiting helpers that do not throw InterruptedException: an interrupt ends the wait early and is
 * kept as the thread's interrupt flag.
 */
@EnhancedBySuperJava
public final class ThreadUtil {

    private ThreadUtil() {
        throw new IllegalStateException("utility class");
    }

    public static void sleepAndReInterrupt(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static void awaitAndReInterrupt(@NotNull CountDownLatch latch, @NotNull Logger log, @NotNull String msg) {
        try {
            latch.await();
        } catch (InterruptedException e) {
            log.warn(msg, e);
            Thread.currentThread().interrupt();
        }
    }

    public static void joinAndReInterrupt(@NotNull Thread thread, @NotNull Logger log, @NotNull String msg) {
        try {
            thread.join();
        } catch (InterruptedException e) {
            log.warn(msg, e);
            Thread.currentThread().interrupt();
        }
    }

    /** Interrupts the thread, then waits for it to end. */
    public static void cancelThreadAndJoin(@NotNull Thread thread, @NotNull Logger log, @NotNull String msg) {
        thread.interrupt();
        joinAndReInterrupt(thread, log, msg);
    }
}
