/* Stand-in for the maker's com.calnolio.base scotty API (see README): only what the objectbase calls. */
package com.calnolio.base.scotty.tool;

import com.calnolio.base.scotty.BeamId;

/**
 * Walks a tunnel written by a scotty transporter without needing the beamed classes: the encoding
 * carries class and field names, so every value can be reported to a {@link Visitor}.
 */
public interface TunnelAnalyzer {

    /**
     * Reports every value of the tunnel, in stream order, until its end. Failures of the tunnel
     * or of the encoding surface as {@link java.io.UncheckedIOException}.
     */
    void analyze(Visitor visitor);

    /**
     * Receives the values of a tunnel as events. A value is one of: {@link #value}, {@link #reference},
     * an object ({@link #startObject} ... {@link #endObject}), a sequence ({@link #startSequence} ...
     * {@link #endSequence}) or a map ({@link #startMap} ... {@link #endMap}). Values reported outside
     * any object, sequence or map are the top-level values the writer passed to its beamValue bodies.
     */
    interface Visitor {
        /** The writer's startObjectGraph. */
        default void startObjectGraph() {
        }

        /** The writer's endObjectGraph. */
        default void endObjectGraph() {
        }

        /**
         * A plain value: null, Boolean, Byte, Long (every int, long, short and Integer arrives as Long),
         * Double (also for float), Character, String, or a primitive array (boolean[], byte[], int[],
         * long[], double[]).
         */
        void value(Object value);

        /** A reference to an object that was written in full earlier, or that the reader knows by its oid. */
        void reference(int oid);

        /**
         * An object starts: its stored beam id and Java class name, and the oid it was written under
         * (0 for values without identity: faceless values and particles). Then, for each stored field
         * (superclass fields first), {@link #field} followed by exactly one value; then {@link #endObject}.
         * A BeamableEnum constant is an object with the one field "name" (a String value); a collection
         * is an object with the one field "value" (a sequence, a map, or a primitive array).
         */
        void startObject(BeamId beamId, String className, int oid);

        /** The next value is the value of this field of the current object. */
        void field(String name);

        void endObject();

        /** A sequence of size elements (one value each) follows, then {@link #endSequence}. */
        void startSequence(int size);

        void endSequence();

        /** A map of size entries follows as 2 * size values (key, value, key, value, ...), then {@link #endMap}. */
        void startMap(int size);

        void endMap();
    }
}
