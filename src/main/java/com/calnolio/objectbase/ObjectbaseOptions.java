package com.calnolio.objectbase;

import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.file.ShallClearDirectoryCallback;
import com.calnolio.file.ShallCreateDirectoryCallback;

import org.jetbrains.annotations.NotNull;

/**
 * Options for creating or opening an Objectbase.
 *
 * <p>Factory methods which consume an instance of this class might copy the instance to avoid
 * unwanted modifications after creation.
 */
@EnhancedBySuperJava
public final class ObjectbaseOptions {

  /** Denotes the infinite revision stack depth. */
  private static final int UNLIMITED_STACK_DEPTH = -1;

  /** The suggested maximum number of transactions to keep in memory. */
  private int stackLimit = UNLIMITED_STACK_DEPTH;

  /**
   * Defaults to false and is carried over by copyFieldsFrom.
   */
  private boolean stackCollectionEnabled;

  /**
   * Replaceable through the setter. copyOf gives the copy its own instance through
   * ReadChannelOptions.copyOf, while the callbacks are shared by reference.
   */
  private @NotNull ReadChannelOptions readChannelOptions;

  private @NotNull WriteChannelOptions writeChannelOptions;

  private @NotNull ShallCreateDirectoryCallback shallCreateDirectoryCallback =
      ShallCreateDirectoryCallback.CREATE;

  /**
   * The default callback never asks for the directory to be cleared.
   */
  private @NotNull ShallClearDirectoryCallback shallClearDirectoryCallback = path -> false;

  /**
   * Defaults to 3. The setter does not check the range.
   */
  private int numberOfFileGenerations = 3;

  /**
   * Defaults to 1,000,000,000, which fits in an int (maximum 2,147,483,647). Only code in this
   * package can change it.
   */
  private int hugeBufferPerBufferCapacity = 1000 * 1000 * 1000;

  /**
   * Private, so instances come only from of(...) and copyOf, and both channel options are always
   * set.
   */
  private ObjectbaseOptions(
      final @NotNull ReadChannelOptions readChannelOptions,
      final @NotNull WriteChannelOptions writeChannelOptions) {
    this.readChannelOptions = readChannelOptions;
    this.writeChannelOptions = writeChannelOptions;
  }

  /**
   * Returns a new instance of this class initialized with default values.
   *
   * @return the newly created {@link ObjectbaseOptions}.
   */
  public static @NotNull ObjectbaseOptions of() {
    return new ObjectbaseOptions(ReadChannelOptions.of(), WriteChannelOptions.of());
  }

  /**
   * Returns a new instance of this class initialized with default values, except the given
   * {@link ReadChannelOptions}.
   *
   * @param readChannelOptions the {@link ReadChannelOptions}.
   * @return the newly created {@link ObjectbaseOptions}.
   */
  public static @NotNull ObjectbaseOptions of(final @NotNull ReadChannelOptions readChannelOptions) {
    return new ObjectbaseOptions(readChannelOptions, WriteChannelOptions.of());
  }

  /**
   * Returns a new instance of this class initialized with default values, except the given
   * {@link WriteChannelOptions}.
   *
   * @param writeChannelOptions the {@link WriteChannelOptions}.
   * @return the newly created {@link ObjectbaseOptions}.
   */
  public static @NotNull ObjectbaseOptions of(
      final @NotNull WriteChannelOptions writeChannelOptions) {
    return new ObjectbaseOptions(ReadChannelOptions.of(), writeChannelOptions);
  }

  /**
   * Returns a new instance of this class initialized with default values, except the given
   * {@link ReadChannelOptions} and {@link WriteChannelOptions}.
   *
   * @param readChannelOptions the {@link ReadChannelOptions}.
   * @param writeChannelOptions the {@link WriteChannelOptions}.
   * @return the newly created {@link ObjectbaseOptions}.
   */
  public static @NotNull ObjectbaseOptions of(
      final @NotNull ReadChannelOptions readChannelOptions,
      final @NotNull WriteChannelOptions writeChannelOptions) {
    return new ObjectbaseOptions(readChannelOptions, writeChannelOptions);
  }

  /**
   * Returns a new instance of this class which is a copy of the given one.
   *
   * @param options the options input.
   * @return the newly created {@link ObjectbaseOptions}.
   */
  public static @NotNull ObjectbaseOptions copyOf(final @NotNull ObjectbaseOptions options) {
    // The channel options are copied through their own copyOf, so later changes to the source's
    // channel options do not reach the copy. Every other field is taken over by copyFieldsFrom.
    return new ObjectbaseOptions(
            ReadChannelOptions.copyOf(options.readChannelOptions),
            WriteChannelOptions.copyOf(options.writeChannelOptions))
        .copyFieldsFrom(options);
  }

  /**
   * Set the suggested maximum of versions to keep in memory. The limit must be positive or equal
   * to {@link #UNLIMITED_STACK_DEPTH}.
   *
   * @param limit the limit.
   * @return the {@link ObjectbaseOptions}.
   */
  public @NotNull ObjectbaseOptions stackLimit(final int limit) {
    // Accepts any positive value or exactly -1. For example, 5 and -1 pass, while 0 and -2 throw.
    // The message names the method stackDepthLimit.
    if (limit <= 0 && limit != UNLIMITED_STACK_DEPTH) {
      throw new IllegalArgumentException("stackDepthLimit(): Illegal parameter " + limit);
    }
    this.stackLimit = limit;
    return this;
  }

  /**
   * Return the stack depth limit.
   *
   * @return the limit.
   */
  public int stackLimit() {
    return this.stackLimit;
  }

  public @NotNull ObjectbaseOptions stackCollectionEnabled(final boolean enabled) {
    this.stackCollectionEnabled = enabled;
    return this;
  }

  public boolean stackCollectionEnabled() {
    return this.stackCollectionEnabled;
  }

  /**
   * Specifies the options for reading channels.
   *
   * @param options the {@link ReadChannelOptions}.
   * @return the {@link ObjectbaseOptions}.
   */
  public @NotNull ObjectbaseOptions readChannelOptions(final @NotNull ReadChannelOptions options) {
    // Stores the given instance itself. Later changes to it stay visible through these options
    // until copyOf is applied.
    this.readChannelOptions = options;
    return this;
  }

  /**
   * Returns the options for reading channels.
   *
   * @return the {@link ReadChannelOptions}.
   */
  public @NotNull ReadChannelOptions readChannelOptions() {
    return this.readChannelOptions;
  }

  /**
   * Specifies the options for writing channels.
   *
   * @param options the {@link WriteChannelOptions}.
   * @return the {@link ObjectbaseOptions}.
   */
  public @NotNull ObjectbaseOptions writeChannelOptions(
      final @NotNull WriteChannelOptions options) {
    this.writeChannelOptions = options;
    return this;
  }

  /**
   * Return the options for writing channels.
   *
   * @return the {@link WriteChannelOptions}.
   */
  public @NotNull WriteChannelOptions writeChannelOptions() {
    return this.writeChannelOptions;
  }

  /**
   * Specify the callback that decides whether, when initializing a directory-based objectbase, the
   * directory is created or an exception is thrown if it does not exist.
   *
   * @param shallCreateDirectoryCallback the callback to install
   * @return the {@link ObjectbaseOptions}.
   */
  public @NotNull ObjectbaseOptions shallCreateDirectoryCallback(
      final @NotNull ShallCreateDirectoryCallback shallCreateDirectoryCallback) {
    this.shallCreateDirectoryCallback = shallCreateDirectoryCallback;
    return this;
  }

  /**
   * Return the callback that decides whether, when initializing a directory-based objectbase, the
   * directory is created or an exception is thrown if it does not exist.
   *
   * @return the current callback.
   */
  public @NotNull ShallCreateDirectoryCallback shallCreateDirectoryCallback() {
    return this.shallCreateDirectoryCallback;
  }

  /**
   * Specify the callback that decides whether, when initializing a directory-based objectbase, the
   * directory contents are cleared.
   *
   * @param shallClearDirectoryCallback the callback to install
   * @return the {@link ObjectbaseOptions}.
   */
  public @NotNull ObjectbaseOptions shallClearDirectoryCallback(
      final @NotNull ShallClearDirectoryCallback shallClearDirectoryCallback) {
    this.shallClearDirectoryCallback = shallClearDirectoryCallback;
    return this;
  }

  /**
   * Return the callback that decides whether, when initializing a directory-based objectbase, the
   * directory contents are cleared.
   *
   * @return the current callback.
   */
  public @NotNull ShallClearDirectoryCallback shallClearDirectoryCallback() {
    return this.shallClearDirectoryCallback;
  }

  /**
   * Specify the number of file generations to keep.
   *
   * @param numberOfGenerations the number of generations to keep.
   * @return the {@link ObjectbaseOptions}.
   */
  public @NotNull ObjectbaseOptions numberOfFileGenerations(final int numberOfGenerations) {
    // No range check, so 0 or negative values are stored as given.
    this.numberOfFileGenerations = numberOfGenerations;
    return this;
  }

  /**
   * Return the number of file generations to keep. Default value is 3.
   *
   * @return the number of generations to keep.
   */
  public int numberOfFileGenerations() {
    return this.numberOfFileGenerations;
  }

  public int hugeBufferPerBufferCapacity() {
    return this.hugeBufferPerBufferCapacity;
  }

  /**
   * Must cover every field except the two channel options, which the constructor has already set.
   * A field left out here silently falls back to its default in every copy.
   */
  private @NotNull ObjectbaseOptions copyFieldsFrom(final @NotNull ObjectbaseOptions options) {
    this.stackCollectionEnabled = options.stackCollectionEnabled;
    this.stackLimit = options.stackLimit;
    this.shallCreateDirectoryCallback = options.shallCreateDirectoryCallback;
    this.shallClearDirectoryCallback = options.shallClearDirectoryCallback;
    this.numberOfFileGenerations = options.numberOfFileGenerations;
    this.hugeBufferPerBufferCapacity = options.hugeBufferPerBufferCapacity;
    return this;
  }

  /**
   * Package-private and unchecked. The value is taken over by copyOf.
   */
  void setHugeBufferPerBufferCapacity(int capacity) {
    this.hugeBufferPerBufferCapacity = capacity;
  }
}
