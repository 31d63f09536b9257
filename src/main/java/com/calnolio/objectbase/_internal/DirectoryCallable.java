/*
 * Defines a no-argument task that returns a value and may throw IOException, ObjectbaseException,
 * InterruptedException or ObjectbaseAccessException, so such work can be passed as a lambda.
 */
package com.calnolio.objectbase._internal;

import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.objectbase.ObjectbaseAccessException;
import com.calnolio.objectbase.ObjectbaseException;

import java.io.IOException;

@EnhancedBySuperJava
@FunctionalInterface
public interface DirectoryCallable<V> {
    V call() throws IOException, ObjectbaseException, InterruptedException, ObjectbaseAccessException;
}
