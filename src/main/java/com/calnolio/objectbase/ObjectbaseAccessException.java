package com.calnolio.objectbase;

import com.calnolio.base.superjava.EnhancedBySuperJava;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An access to an open objectbase has failed unexpectedly (other than {@link
 * java.io.IOException}).
 */
@EnhancedBySuperJava
public final class ObjectbaseAccessException extends Exception {
  /**
   * The message comes from the cause's toString(), or stays null when the cause is null.
   */
  public ObjectbaseAccessException(final @Nullable Throwable cause) {
    super(cause);
  }

  public ObjectbaseAccessException(final @NotNull String message, final @Nullable Throwable cause) {
    super(message, cause);
  }
}
