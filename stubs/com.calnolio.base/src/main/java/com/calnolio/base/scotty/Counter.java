/* Stand-in for the maker's com.calnolio.base scotty API (see README): only what the objectbase calls. */
package com.calnolio.base.scotty;

import com.calnolio.base.collection.list.RList;

/**
 * Limits and statistics of a transporter or materializer; setters return the owner T.
 * Virtual bytes are the bytes written or read; a limit of 0 means unlimited. The stack is the
 * nesting depth of beamables; a stack limit below 1 means unlimited.
 */
public interface Counter<T> {
    long totalVirtualBytes();

    /** Sets the byte total back to 0. */
    T reset();

    /** Exceeding the limit fails the beaming with an IOException; 0 = unlimited. */
    T virtualBytesLimit(long limit);

    /** Whether the stack of class names is recorded (see {@link #insight()}). */
    T insightEnabled(boolean enabled);

    boolean insightEnabled();

    Insight insight();

    /** Exceeding the nesting depth fails the beaming with an IOException; below 1 (e.g. -1) = unlimited. */
    T stackLimit(int limit);

    /** What was recorded while insight was enabled. */
    interface Insight {
        /** The class names of the deepest nesting seen, outermost first. */
        RList<String> maxStack();
    }

    /** Per-class figures; callers only name the type. */
    interface ClassInsight {
    }
}
