/* Stand-in for the maker's com.calnolio.base (see README): only what the objectbase calls. */
package com.calnolio.base.sugar;

/** State checks that throw {@link IllegalStateException}. */
public final class Checks {
    private Checks() {
    }

    public static void checkState(boolean condition) {
        throw new UnsupportedOperationException();
    }

    public static void checkState(boolean condition, String message) {
        throw new UnsupportedOperationException();
    }

    public static void checkState(boolean condition, String format, Object... args) {
        throw new UnsupportedOperationException();
    }

    public static <T> T checkStateNotNull(T value, String format, Object... args) {
        throw new UnsupportedOperationException();
    }

    public static void checkStateNull(Object value, String message) {
        throw new UnsupportedOperationException();
    }
}
