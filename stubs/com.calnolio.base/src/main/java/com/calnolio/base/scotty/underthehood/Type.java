/* Stand-in for the maker's com.calnolio.base scotty API (see README): only what the objectbase calls. */
package com.calnolio.base.scotty.underthehood;

/** Describes the type of a registered field; see {@link Types}. */
public final class Type {
    final String name;
    private final boolean nullable;

    Type(String name, boolean nullable) {
        this.name = name;
        this.nullable = nullable;
    }

    /** Whether a null value is allowed (and supplied when a stored value lacks the field). */
    public boolean isNullable() {
        return nullable;
    }

    @Override
    public String toString() {
        return nullable ? "@Nullable " + name : name;
    }
}
