/* Stand-in for the maker's com.calnolio.base scotty implementation (see README): not the maker's format. */
package com.calnolio.base.scotty._impl;

import com.calnolio.base.scotty.BeamId;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.IntFunction;

/**
 * The tags of the self-describing encoding. Every value starts with a tag byte:
 * NULL, FALSE, TRUE; BYTE (1 byte); SHORT, INT, LONG (zigzag varint); CHAR (varint); FLOAT (as
 * double), DOUBLE (8 bytes); STRING (char count, chars as varints); arrays (length, elements);
 * SEQUENCE (size, values); MAP (size, key/value pairs); REFERENCE (zigzag oid);
 * OBJECT (descriptor index, zigzag oid, fields) and OBJECT_DEF (index, descriptor, oid, fields).
 * A descriptor holds the beam id, the Java class name, the kind (object or enum) and, per class
 * level with stored fields (outermost first), its beam id and field names; the fields follow in
 * that order, one value each. GRAPH_START/GRAPH_END bracket an object graph; descriptor indexes
 * restart with each graph (or each value outside graphs).
 */
final class Wire {
    private Wire() {
    }

    static final int NULL = 0, FALSE = 1, TRUE = 2, BYTE = 3, SHORT = 4, CHAR = 5, INT = 6, LONG = 7, FLOAT = 8, DOUBLE = 9,
            STRING = 10, BOOLEANS = 11, BYTES = 12, INTS = 13, LONGS = 14, DOUBLES = 15, SEQUENCE = 16, MAP = 17,
            REFERENCE = 18, OBJECT = 19, OBJECT_DEF = 20, GRAPH_START = 21, GRAPH_END = 22;

    /** The one stored field of an enum constant. */
    static final String ENUM_FIELD = "name";

    /** A class level as stored. */
    record StoredLevel(BeamId id, String[] names) {
    }

    /** A class as stored. */
    record Desc(BeamId id, String className, boolean isEnum, StoredLevel[] levels) {
    }

    static void writeDesc(Out out, Registry.Model model) throws IOException {
        out.varlong(model.info.beamId().asLong());
        out.string(model.className);
        out.u8(model.info.isEnum() ? 1 : 0);
        List<Registry.Level> levels = model.levels.stream().filter(l -> l.stored().length > 0).toList();
        out.varint(levels.size());
        for (Registry.Level level : levels) {
            out.varlong(level.id().asLong());
            out.varint(level.stored().length);
            for (String name : level.stored()) {
                out.string(name);
            }
        }
    }

    private static Desc readDesc(In in) throws IOException {
        BeamId id = BeamId.of(in.varlong());
        String className = in.string();
        boolean isEnum = in.u8() == 1;
        StoredLevel[] levels = new StoredLevel[in.size()];
        for (int i = 0; i < levels.length; i++) {
            BeamId levelId = BeamId.of(in.varlong());
            String[] names = new String[in.size()];
            for (int n = 0; n < names.length; n++) {
                names[n] = in.string();
            }
            levels[i] = new StoredLevel(levelId, names);
        }
        return new Desc(id, className, isEnum, levels);
    }

    /** The descriptor of an OBJECT or OBJECT_DEF: the one read (and kept under its index), or one kept before. */
    static Desc descriptor(In in, Map<Integer, Desc> descriptors, int tag) throws IOException {
        int index = in.size();
        if (tag == OBJECT_DEF) {
            descriptors.put(index, readDesc(in));
        }
        Desc desc = descriptors.get(index);
        if (desc == null) {
            throw new IOException("unknown class descriptor " + index + " in " + in.debugInfo());
        }
        return desc;
    }

    /** Reads the payload of a plain (non-composite) tag, or returns NOT_PLAIN. */
    static Object plain(In in, int tag) throws IOException {
        switch (tag) {
            case NULL:
                return null;
            case FALSE:
                return false;
            case TRUE:
                return true;
            case BYTE:
                return (byte) in.u8();
            case SHORT:
                return (short) in.zigzag();
            case CHAR:
                return (char) in.varint();
            case INT:
                return (int) in.zigzag();
            case LONG:
                return in.zigzag();
            case FLOAT:
                return (float) Double.longBitsToDouble(in.fixed64());
            case DOUBLE:
                return Double.longBitsToDouble(in.fixed64());
            case STRING:
                return in.string();
            case BOOLEANS: {
                boolean[] a = new boolean[in.size()];
                for (int i = 0; i < a.length; i++) {
                    a[i] = in.u8() != 0;
                }
                return a;
            }
            case BYTES: {
                byte[] a = new byte[in.size()];
                in.fully(a, 0, a.length);
                return a;
            }
            case INTS: {
                int[] a = new int[in.size()];
                for (int i = 0; i < a.length; i++) {
                    a[i] = (int) in.zigzag();
                }
                return a;
            }
            case LONGS: {
                long[] a = new long[in.size()];
                for (int i = 0; i < a.length; i++) {
                    a[i] = in.zigzag();
                }
                return a;
            }
            case DOUBLES: {
                double[] a = new double[in.size()];
                for (int i = 0; i < a.length; i++) {
                    a[i] = Double.longBitsToDouble(in.fixed64());
                }
                return a;
            }
            default:
                return NOT_PLAIN;
        }
    }

    static final Object NOT_PLAIN = new Object();

    /** given (null: none) padded with filler up to count entries. */
    static <T> T[] padded(T[] given, int count, T filler, IntFunction<T[]> newArray) {
        T[] all = given == null ? newArray.apply(0) : given;
        if (all.length >= count) {
            return all;
        }
        int have = all.length;
        all = Arrays.copyOf(all, count);
        Arrays.fill(all, have, count, filler);
        return all;
    }
}
