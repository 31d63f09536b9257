/* Stand-in for the maker's com.calnolio.base scotty implementation (see README): not the maker's format. */
package com.calnolio.base.scotty._impl;

import com.calnolio.base.io.particle.RParticleTunnel;
import com.calnolio.base.io.sugar.IoFunction;
import com.calnolio.base.scotty.AbstractMaterializerReferenceHandler;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.Beamable;
import com.calnolio.base.scotty.BeamableParticle;
import com.calnolio.base.scotty.Counter;
import com.calnolio.base.scotty.Legacy;
import com.calnolio.base.scotty.MaterializerReferenceHandler;
import com.calnolio.base.scotty.MaterializerSettings;
import com.calnolio.base.scotty.SafeMaterializer;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;
import com.calnolio.base.scotty.underthehood.GenericReader;
import com.calnolio.base.scotty.underthehood.Type;
import com.calnolio.base.scotty.underthehood.ValueReader;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static com.calnolio.base.scotty._impl.Wire.*;

/** Reads the encoding described in {@link Wire}. */
public final class MaterializerImpl implements SafeMaterializer {
    private static final GenericReader<Object> ANY_READER = ValueReader::readAny;
    /** Marks a field whose value comes from the stream (and not from a legacy). */
    private static final Object FROM_STREAM = new Object();

    private final CounterImpl<SafeMaterializer> counter = new CounterImpl<>(this);
    private final In in;
    private final Map<Integer, Desc> descriptors = new HashMap<>();
    private final StreamReader reader = new StreamReader();
    private MaterializerSettings settings = MaterializerSettings.of();
    private MaterializerReferenceHandler handler;
    private boolean inGraph;
    private boolean closed;

    public MaterializerImpl(RParticleTunnel tunnel) {
        this.in = new In(tunnel, counter);
    }

    private void begin() {
        descriptors.clear();
        handler = settings.referenceHandlerSupplier == null ? null : settings.referenceHandlerSupplier.get();
        if (handler == null) {
            handler = new AbstractMaterializerReferenceHandler() {
            };
        }
    }

    private void end() {
        if (handler instanceof AbstractMaterializerReferenceHandler abstractHandler) {
            abstractHandler.objectGraphEnded();
        }
        handler = null;
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("materializer closed");
        }
    }

    @Override
    public <T> T materializeValue(IoFunction<ValueReader, T> function) throws IOException {
        checkOpen();
        boolean ownGraph = !inGraph;
        if (ownGraph) {
            begin();
        }
        try {
            return function.apply(reader);
        } finally {
            if (ownGraph) {
                end();
            }
        }
    }

    @Override
    public SafeMaterializer startObjectGraph() throws IOException {
        checkOpen();
        if (inGraph) {
            throw new IllegalStateException("object graph already started");
        }
        int tag = in.next();
        if (tag != GRAPH_START) {
            throw new IOException((tag < 0 ? "no more object graphs in " : "no object graph starts here in ") + in.debugInfo());
        }
        begin();
        inGraph = true;
        return this;
    }

    @Override
    public SafeMaterializer endObjectGraph() throws IOException {
        if (!inGraph) {
            throw new IllegalStateException("no object graph started");
        }
        inGraph = false;
        try {
            for (int tag = in.u8(); tag != GRAPH_END; tag = in.u8()) {
                reader.skip(tag);
            }
        } finally {
            end();
        }
        return this;
    }

    @Override
    public void close() throws IOException {
        if (!closed) {
            closed = true;
            in.close();
        }
    }

    @Override
    public SafeMaterializer settings(MaterializerSettings settings) {
        this.settings = settings;
        return this;
    }

    /** Nothing to keep: legacy values come from the BeamInfos. */
    @Override
    public SafeMaterializer legacy(Legacy legacy) {
        return this;
    }

    @Override
    public Counter<SafeMaterializer> counter() {
        return counter;
    }

    @Override
    public boolean available() throws IOException {
        return !closed && in.available();
    }

    @Override
    public String debugInfo() {
        return "materializer on " + in.debugInfo() + ", " + counter.debugInfo();
    }

    @Override
    public boolean isOpen() {
        return !closed;
    }

    private static IOException mismatch(int tag, String expected) {
        return new IOException("expected " + expected + " but found tag " + tag);
    }

    private Beamable construct(Desc desc, int oid, GenericReader<?>[] typeArgumentReaders) throws IOException {
        Registry.Model model = Registry.model(desc.id());
        if (model == null) {
            throw new IOException(desc.className() + " (beam id " + desc.id() + ") is not registered by any ScottysAgent");
        }
        counter.enter(desc.className());
        try {
            ObjectReader objectReader = new ObjectReader(desc, model, oid);
            Beamable beamable;
            if (model.info.isEnum()) {
                beamable = enumConstant(model.info, objectReader.position(ENUM_FIELD).readString());
            } else {
                beamable = (Beamable) model.def.newInstance(objectReader, Wire.padded(typeArgumentReaders, model.leaf().typeParameters(), ANY_READER, GenericReader<?>[]::new));
            }
            objectReader.finish();
            if (oid != 0 && !objectReader.announced) {
                handler.injectBeamable(beamable, oid);
            }
            return beamable;
        } finally {
            counter.exit();
        }
    }

    private static Beamable enumConstant(BeamInfo<?> info, String name) throws IOException {
        for (Object constant : info.javaClass().getEnumConstants()) {
            if (((Enum<?>) constant).name().equals(name)) {
                return (Beamable) constant;
            }
        }
        throw new IOException(info.javaClass().getName() + " has no constant " + name);
    }

    /** Reads tagged values straight from the stream. */
    private final class StreamReader implements ValueReader {
        private int tag() throws IOException {
            return in.u8();
        }

        /** Skips a value, but materializes objects with an oid (later references may need them). */
        void skip(int tag) throws IOException {
            if (Wire.plain(in, tag) != NOT_PLAIN) {
                return;
            }
            switch (tag) {
                case REFERENCE -> in.zigzag();
                case SEQUENCE, MAP -> {
                    long values = (tag == MAP ? 2L : 1L) * in.size();
                    for (long i = 0; i < values; i++) {
                        skip(tag());
                    }
                }
                case OBJECT, OBJECT_DEF -> {
                    Desc desc = Wire.descriptor(in, descriptors, tag);
                    int oid = (int) in.zigzag();
                    if (oid != 0 && Registry.model(desc.id()) != null) {
                        construct(desc, oid, null);
                    } else {
                        for (StoredLevel level : desc.levels()) {
                            for (String ignored : level.names()) {
                                skip(tag());
                            }
                        }
                    }
                }
                default -> throw new IOException("corrupt data: tag " + tag + " in " + in.debugInfo());
            }
        }

        private long integral(int tag) throws IOException {
            return switch (tag) {
                case BYTE -> (byte) in.u8();
                case SHORT, INT, LONG -> in.zigzag();
                case CHAR -> in.varint();
                default -> throw mismatch(tag, "an integral number");
            };
        }

        private Object array(int expected) throws IOException {
            int tag = tag();
            if (tag != NULL && tag != expected) {
                throw mismatch(tag, "an array");
            }
            return Wire.plain(in, tag);
        }

        @Override
        public <T> T readNullable(GenericReader<T> reader) throws IOException {
            if (in.peek() == NULL) {
                in.next();
                return null;
            }
            return reader.read(this);
        }

        @Override
        public boolean readBoolean() throws IOException {
            int tag = tag();
            if (tag != TRUE && tag != FALSE) {
                throw mismatch(tag, "a boolean");
            }
            return tag == TRUE;
        }

        @Override
        public boolean[] readBooleanArray() throws IOException {
            return (boolean[]) array(BOOLEANS);
        }

        @Override
        public byte readByte() throws IOException {
            long v = integral(tag());
            if (v != (byte) v) {
                throw new IOException(v + " is no byte");
            }
            return (byte) v;
        }

        @Override
        public byte[] readByteArray() throws IOException {
            return (byte[]) array(BYTES);
        }

        @Override
        public int readInt() throws IOException {
            long v = integral(tag());
            if (v != (int) v) {
                throw new IOException(v + " is no int");
            }
            return (int) v;
        }

        @Override
        public int[] readIntArray() throws IOException {
            return (int[]) array(INTS);
        }

        @Override
        public long readLong() throws IOException {
            return integral(tag());
        }

        @Override
        public long[] readLongArray() throws IOException {
            return (long[]) array(LONGS);
        }

        @Override
        public double readDouble() throws IOException {
            int tag = tag();
            if (tag != DOUBLE && tag != FLOAT) {
                throw mismatch(tag, "a double");
            }
            return Double.longBitsToDouble(in.fixed64());
        }

        @Override
        public double[] readDoubleArray() throws IOException {
            return (double[]) array(DOUBLES);
        }

        @Override
        public String readString() throws IOException {
            int tag = tag();
            if (tag != NULL && tag != STRING) {
                throw mismatch(tag, "a string");
            }
            return tag == NULL ? null : in.string();
        }

        @Override
        public Object readAny() throws IOException {
            int tag = tag();
            Object plain = Wire.plain(in, tag);
            if (plain != NOT_PLAIN) {
                return plain;
            }
            return beamable(tag, null);
        }

        private Beamable beamable(int tag, GenericReader<?>[] typeArgumentReaders) throws IOException {
            return switch (tag) {
                case NULL -> null;
                case REFERENCE -> handler.get((int) in.zigzag());
                case OBJECT, OBJECT_DEF -> construct(Wire.descriptor(in, descriptors, tag), (int) in.zigzag(), typeArgumentReaders);
                default -> throw mismatch(tag, "a beamable");
            };
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T extends BeamableParticle> T readBeamableParticle(BeamInfo<T> beamInfo) throws IOException {
            return (T) beamable(tag(), null);
        }

        @Override
        public <T extends Beamable> T readBeamable(Class<T> type) throws IOException {
            return readBeamable(type, (GenericReader<?>[]) null);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T extends Beamable> T readBeamable(Class<T> type, GenericReader<?>... typeArgumentReaders) throws IOException {
            return (T) beamable(tag(), typeArgumentReaders);
        }

        @Override
        public <SEQ, E> SEQ readSequence(Creator<SEQ> creator, SequenceInjector<SEQ, E> injector, Trimmer<SEQ> trimmer, GenericReader<E> elementReader) throws IOException {
            int tag = tag();
            if (tag == NULL) {
                return null;
            } else if (tag != SEQUENCE) {
                throw mismatch(tag, "a sequence");
            }
            int size = in.size();
            SEQ sequence = creator.create(size);
            for (int i = 0; i < size; i++) {
                injector.inject(sequence, elementReader.read(this));
            }
            return trimmer.trim(sequence);
        }

        @Override
        public <MAP, K, V> MAP readMap(Creator<MAP> creator, MapInjector<MAP, K, V> injector, Trimmer<MAP> trimmer, GenericReader<K> keyReader, GenericReader<V> valueReader) throws IOException {
            int tag = tag();
            if (tag == NULL) {
                return null;
            } else if (tag != Wire.MAP) {
                throw mismatch(tag, "a map");
            }
            int size = in.size();
            MAP map = creator.create(size);
            for (int i = 0; i < size; i++) {
                K key = keyReader.read(this);
                injector.inject(map, key, valueReader.read(this));
            }
            return trimmer.trim(map);
        }
    }

    /** Reads one object: its class levels in order, each through a FieldReader. */
    private final class ObjectReader implements BeamableObjectReader {
        private final Desc desc;
        private final Registry.Model model;
        private final int oid;
        boolean announced;
        private int modelLevel;
        private int storedLevel;
        private FieldReader current;

        ObjectReader(Desc desc, Registry.Model model, int oid) {
            this.desc = desc;
            this.model = model;
            this.oid = oid;
        }

        @Override
        public ValueReader position(String firstFieldName) throws IOException {
            closeCurrent();
            for (int i = modelLevel; i < model.levels.size(); i++) {
                Registry.Level level = model.levels.get(i);
                int skip = Arrays.asList(level.stored()).indexOf(firstFieldName);
                if (skip >= 0) {
                    modelLevel = i + 1;
                    String[] stored = new String[0];
                    for (int s = storedLevel; s < desc.levels().length; s++) {
                        if (desc.levels()[s].id().equals(level.id())) {
                            skipLevels(s);
                            stored = desc.levels()[s].names();
                            storedLevel = s + 1;
                            break;
                        }
                    }
                    current = new FieldReader(level, stored, desc.className());
                    for (int k = 0; k < skip; k++) {
                        current.skipField();
                    }
                    return current;
                }
            }
            throw new IOException(model.className + " registers no field " + firstFieldName + " (after the fields read so far)");
        }

        private void skipLevels(int until) throws IOException {
            for (; storedLevel < until; storedLevel++) {
                for (String ignored : desc.levels()[storedLevel].names()) {
                    reader.skip(in.u8());
                }
            }
        }

        private void closeCurrent() throws IOException {
            if (current != null) {
                current.close();
                current = null;
            }
        }

        @Override
        public void validate(Object instance, BeamInfo<?> beamInfo) throws IOException {
            closeCurrent();
            if (!beamInfo.javaClass().isInstance(instance)) {
                throw new IOException(instance.getClass().getName() + " is no " + beamInfo.javaClass().getName());
            }
        }

        @Override
        public void announce(Beamable instance) throws IOException {
            if (oid != 0 && !announced) {
                announced = true;
                handler.injectBeamable(instance, oid);
            }
        }

        void finish() throws IOException {
            closeCurrent();
            skipLevels(desc.levels().length);
        }
    }

    /**
     * Reads the fields of one class level: every call reads the next registered field, from the
     * stream if the stored data has it, otherwise from the legacy. Stored fields the class no longer
     * registers are skipped.
     */
    private final class FieldReader implements ValueReader, Legacy.FieldValuesAccess {
        private final Registry.Level level;
        private final String[] stored;
        private final String className;
        private final Map<String, Object> values = new HashMap<>();
        private int field;
        private int storedField;
        private String name;

        FieldReader(Registry.Level level, String[] stored, String className) {
            this.level = level;
            this.stored = stored;
            this.className = className;
        }

        private boolean registers(String storedName) {
            return Arrays.asList(level.stored()).contains(storedName);
        }

        /** FROM_STREAM, or the legacy value of the next field. */
        private Object next() throws IOException {
            String[] fields = level.stored();
            if (field >= fields.length) {
                throw new IOException(className + " reads more fields than it registers: " + Arrays.toString(fields));
            }
            name = fields[field++];
            while (storedField < stored.length && !registers(stored[storedField])) {
                reader.skip(in.u8());
                storedField++;
            }
            if (storedField < stored.length && stored[storedField].equals(name)) {
                storedField++;
                return FROM_STREAM;
            }
            if (Arrays.asList(stored).contains(name)) {
                throw new IOException("the stored fields of " + className + " are in another order: " + Arrays.toString(stored));
            }
            Legacy.FieldLegacy fieldLegacy = level.def().beamInfo().legacy(name);
            if (fieldLegacy != null) {
                return keep(fieldLegacy.supplyValue(this));
            }
            Type type = level.def().fieldType(name);
            if (type != null && type.isNullable()) {
                return keep(null);
            }
            throw new IOException("the stored " + className + " lacks the field " + name + " and no legacy is registered for it");
        }

        private <T> T keep(T value) {
            values.put(name, value);
            return value;
        }

        @SuppressWarnings("unchecked")
        private <T> T read(IoFunction<ValueReader, T> fromStream) throws IOException {
            Object value = next();
            return value == FROM_STREAM ? keep(fromStream.apply(reader)) : (T) value;
        }

        void skipField() throws IOException {
            if (next() == FROM_STREAM) {
                reader.skip(in.u8());
            }
        }

        void close() throws IOException {
            for (; storedField < stored.length; storedField++) {
                reader.skip(in.u8());
            }
        }

        @Override
        public Object get(String fieldName) {
            return values.get(fieldName);
        }

        @Override
        public <T> T readNullable(GenericReader<T> genericReader) throws IOException {
            return read(r -> r.readNullable(genericReader));
        }

        @Override
        public boolean readBoolean() throws IOException {
            return (Boolean) read(ValueReader::readBoolean);
        }

        @Override
        public boolean[] readBooleanArray() throws IOException {
            return read(ValueReader::readBooleanArray);
        }

        @Override
        public byte readByte() throws IOException {
            return ((Number) read(ValueReader::readByte)).byteValue();
        }

        @Override
        public byte[] readByteArray() throws IOException {
            return read(ValueReader::readByteArray);
        }

        @Override
        public int readInt() throws IOException {
            return ((Number) read(ValueReader::readInt)).intValue();
        }

        @Override
        public int[] readIntArray() throws IOException {
            return read(ValueReader::readIntArray);
        }

        @Override
        public long readLong() throws IOException {
            return ((Number) read(ValueReader::readLong)).longValue();
        }

        @Override
        public long[] readLongArray() throws IOException {
            return read(ValueReader::readLongArray);
        }

        @Override
        public double readDouble() throws IOException {
            return ((Number) read(ValueReader::readDouble)).doubleValue();
        }

        @Override
        public double[] readDoubleArray() throws IOException {
            return read(ValueReader::readDoubleArray);
        }

        @Override
        public String readString() throws IOException {
            return read(ValueReader::readString);
        }

        @Override
        public Object readAny() throws IOException {
            return read(ValueReader::readAny);
        }

        @Override
        public <T extends BeamableParticle> T readBeamableParticle(BeamInfo<T> beamInfo) throws IOException {
            return read(r -> r.readBeamableParticle(beamInfo));
        }

        @Override
        public <T extends Beamable> T readBeamable(Class<T> type) throws IOException {
            return read(r -> r.readBeamable(type));
        }

        @Override
        public <T extends Beamable> T readBeamable(Class<T> type, GenericReader<?>... typeArgumentReaders) throws IOException {
            return read(r -> r.readBeamable(type, typeArgumentReaders));
        }

        @Override
        public <SEQ, E> SEQ readSequence(Creator<SEQ> creator, SequenceInjector<SEQ, E> injector, Trimmer<SEQ> trimmer, GenericReader<E> elementReader) throws IOException {
            return read(r -> r.readSequence(creator, injector, trimmer, elementReader));
        }

        @Override
        public <MAP, K, V> MAP readMap(Creator<MAP> creator, MapInjector<MAP, K, V> injector, Trimmer<MAP> trimmer, GenericReader<K> keyReader, GenericReader<V> valueReader) throws IOException {
            return read(r -> r.readMap(creator, injector, trimmer, keyReader, valueReader));
        }
    }
}
