package com.calnolio.objectbase;

import com.calnolio.base.superjava.EnhancedBySuperJava;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Exception thrown by an objectbase, optionally referring to the objectbase in question. */
@EnhancedBySuperJava
public final class ObjectbaseException extends Exception {
  /**
   * Null only when the three-argument constructor gets a null objectbase; the two-argument
   * constructor and all factory methods require one.
   */
  private final @Nullable Objectbase objectbase;

  public ObjectbaseException(
      final @NotNull String message, final @NotNull Objectbase objectbase) {
    // No cause. The message is used as given, without the uuid that createWithDatabaseID appends.
    this(message, objectbase, null);
  }

  public ObjectbaseException(
      final @NotNull String message,
      final @Nullable Objectbase objectbase,
      final @Nullable Throwable cause) {
    super(message, cause);
    this.objectbase = objectbase;
  }

  /**
   * Create an exception for the case that an {@link Objectbase} is not loaded and no new
   * transaction can be started.
   *
   * @param objectbase the {@link Objectbase} in question.
   * @return the freshly created exception.
   */
  public static ObjectbaseException createNotLoaded(final @NotNull Objectbase objectbase) {
    // Builds its own message with the uuid in the middle instead of going through
    // createWithDatabaseID, which appends it at the end.
    return new ObjectbaseException(
        "Can't start a new transaction because the objectbase "
            + objectbase.uuid()
            + " is not loaded",
        objectbase);
  }

  /**
   * Create an exception for the case that an objectbase does not allow to open new write
   * transactions.
   *
   * @param objectbase the {@link Objectbase} in question.
   * @return the freshly created exception.
   */
  public static ObjectbaseException createNoWriteTxnAllowed(
      final @NotNull Objectbase objectbase) {
    return ObjectbaseException.createWithoutCause(
        "Currently no write transactions are allowed", objectbase);
  }

  /**
   * Create an exception for the case that a write transaction is requested on a slave objectbase.
   *
   * @param objectbase the {@link Objectbase} in question.
   * @return the freshly created exception.
   */
  public static ObjectbaseException createNoWriteTxnOnSlave(
      final @NotNull Objectbase objectbase) {
    return ObjectbaseException.createWithoutCause(
        "No write transactions are allowed on a slave Objectbase", objectbase);
  }

  /**
   * Appends the objectbase uuid to the message. For example, "Currently no write transactions are
   * allowed" becomes "Currently no write transactions are allowed, objectbase " followed by the
   * uuid.
   */
  public static ObjectbaseException createWithDatabaseID(
      final @NotNull String message,
      final @NotNull Objectbase objectbase,
      final @Nullable Throwable cause) {
    return new ObjectbaseException(message + ", objectbase " + objectbase.uuid(), objectbase, cause);
  }

  /**
   * Returns the objectbase for which this exception has been created.
   *
   * @return the objectbase for which this exception has been created.
   */
  public @Nullable Objectbase objectbase() {
    return this.objectbase;
  }

  /**
   * Creates an {@link ObjectbaseException} with a given detail {@link String}.
   *
   * @param message the detail message.
   * @param objectbase the objectbase for which this exception has been created.
   * @return the freshly created {@link ObjectbaseException}
   */
  private static ObjectbaseException createWithoutCause(
      final @NotNull String message, final @NotNull Objectbase objectbase) {
    return ObjectbaseException.createWithDatabaseID(message, objectbase, null);
  }
}
