/* Stand-in for the maker's com.calnolio.base scotty API (see README): only what the objectbase calls. */
package com.calnolio.base.scotty.underthehood;

/** Describes the type of a registered field; see {@link Types}. */
public abstract class Type {
    Type() {
    }

    /** Whether a null value is allowed (and supplied when a stored value lacks the field). */
    public boolean isNullable() {
        return false;
    }

    /** A readable name, for messages. */
    public abstract String name();

    @Override
    public String toString() {
        return name();
    }
}
