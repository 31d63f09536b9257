/* Stand-in for the maker's com.calnolio.base (see README): only what the objectbase calls. */
package com.calnolio.base.sugar;

/** State checks that throw {@link IllegalStateException}; formats use {@link String#format}. */
public final class Checks {
    private Checks() {
    }

    public static void checkState(boolean condition) {
        if (!condition) {
            throw new IllegalStateException();
        }
    }

    public static void checkState(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }

    public static void checkState(boolean condition, String format, Object... args) {
        if (!condition) {
            throw new IllegalStateException(String.format(format, args));
        }
    }

    /** Returns value if it is not null. */
    public static <T> T checkStateNotNull(T value, String format, Object... args) {
        if (value == null) {
            throw new IllegalStateException(String.format(format, args));
        }
        return value;
    }

    public static void checkStateNull(Object value, String message) {
        if (value != null) {
            throw new IllegalStateException(message);
        }
    }
}
