package com.calnolio.objectbase;

import com.calnolio.base.superjava.EnhancedBySuperJava;

import org.jetbrains.annotations.NotNull;

/**
 * A wait for an objectbase has timed out.
 */
@EnhancedBySuperJava
public final class ObjectbaseTimeoutException extends Exception {
  /**
   * Carries only a message. There is no cause constructor.
   */
  public ObjectbaseTimeoutException(final @NotNull String message) {
    super(message);
  }
}
