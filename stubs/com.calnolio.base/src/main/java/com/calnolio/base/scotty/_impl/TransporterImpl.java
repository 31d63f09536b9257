/* Stand-in for the maker's com.calnolio.base scotty implementation (see README): not the maker's format. */
package com.calnolio.base.scotty._impl;

import com.calnolio.base.io.particle.WParticleTunnel;
import com.calnolio.base.io.sugar.IoConsumer;
import com.calnolio.base.io.sugar.IoIntConsumer;
import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.Beamable;
import com.calnolio.base.scotty.BeamableEnum;
import com.calnolio.base.scotty.BeamableParticle;
import com.calnolio.base.scotty.Counter;
import com.calnolio.base.scotty.Transporter;
import com.calnolio.base.scotty.TransporterReferenceHandler;
import com.calnolio.base.scotty.TransporterSettings;
import com.calnolio.base.scotty.underthehood.GenericWriter;
import com.calnolio.base.scotty.underthehood.ValueWriter;
import com.calnolio.base.scotty.underthehood.objectbase.Objectbased;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import static com.calnolio.base.scotty._impl.Wire.*;

/** Writes the encoding described in {@link Wire}; it is its own ValueWriter. */
public final class TransporterImpl implements Transporter, ValueWriter {
    private static final GenericWriter<Object> ANY_WRITER = ValueWriter::writeAny;

    private final TransporterSettings settings;
    private final WParticleTunnel tunnel;
    private final CounterImpl<Transporter> counter = new CounterImpl<>(this);
    private final Out out;
    private final Map<BeamId, Integer> descriptors = new HashMap<>();
    private TransporterReferenceHandler handler;
    private boolean inGraph;
    private boolean closed;
    /** Values written so far at the current nesting level (checked against the registered fields). */
    private int written;
    private boolean referenceWritten;
    private final IoIntConsumer oidWriter = this::writeReference;

    public TransporterImpl(TransporterSettings settings, WParticleTunnel tunnel) {
        this.settings = settings;
        this.tunnel = tunnel;
        this.out = new Out(tunnel, counter);
    }

    private void begin() {
        descriptors.clear();
        handler = settings.referenceHandlerSupplier == null ? null : settings.referenceHandlerSupplier.get();
        if (handler == null) {
            handler = new DefaultHandler();
        }
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("transporter closed");
        }
    }

    @Override
    public Transporter startObjectGraph() throws IOException {
        checkOpen();
        if (inGraph) {
            throw new IllegalStateException("object graph already started");
        }
        out.u8(GRAPH_START);
        begin();
        inGraph = true;
        return this;
    }

    @Override
    public Transporter beamValue(IoConsumer<ValueWriter> valueWriter) throws IOException {
        checkOpen();
        if (!inGraph) {
            begin();
        }
        written = 0;
        valueWriter.accept(this);
        out.flush(false);
        return this;
    }

    @Override
    public Transporter endObjectGraph() throws IOException {
        if (!inGraph) {
            throw new IllegalStateException("no object graph started");
        }
        inGraph = false;
        out.u8(GRAPH_END);
        out.flush(true);
        return this;
    }

    @Override
    public Counter<Transporter> counter() {
        return counter;
    }

    @Override
    public void close() throws IOException {
        if (!closed) {
            closed = true;
            try {
                out.flush(true);
            } finally {
                tunnel.close();
            }
        }
    }

    // ---- ValueWriter

    private ValueWriter tag(int tag) throws IOException {
        out.u8(tag);
        written++;
        return this;
    }

    @Override
    public ValueWriter writeBoolean(boolean v) throws IOException {
        return tag(v ? TRUE : FALSE);
    }

    @Override
    public ValueWriter writeByte(byte v) throws IOException {
        tag(BYTE);
        out.u8(v);
        return this;
    }

    @Override
    public ValueWriter writeInt(int v) throws IOException {
        tag(INT);
        out.zigzag(v);
        return this;
    }

    @Override
    public ValueWriter writeIntObject(Integer v) throws IOException {
        return v == null ? tag(NULL) : writeInt(v);
    }

    @Override
    public ValueWriter writeLong(long v) throws IOException {
        tag(LONG);
        out.zigzag(v);
        return this;
    }

    @Override
    public ValueWriter writeDouble(double v) throws IOException {
        tag(DOUBLE);
        out.fixed64(Double.doubleToRawLongBits(v));
        return this;
    }

    @Override
    public ValueWriter writeString(String v) throws IOException {
        if (v == null) {
            return tag(NULL);
        }
        tag(STRING);
        out.string(v);
        return this;
    }

    @Override
    public ValueWriter writeAny(Object v) throws IOException {
        if (v == null) {
            return tag(NULL);
        } else if (v instanceof Beamable b) {
            return writeBeamable(b);
        } else if (v instanceof String s) {
            return writeString(s);
        } else if (v instanceof Integer i) {
            return writeInt(i);
        } else if (v instanceof Long l) {
            return writeLong(l);
        } else if (v instanceof Boolean b) {
            return writeBoolean(b);
        } else if (v instanceof Double d) {
            return writeDouble(d);
        } else if (v instanceof Byte b) {
            return writeByte(b);
        } else if (v instanceof Short s) {
            tag(SHORT);
            out.zigzag(s);
        } else if (v instanceof Character c) {
            tag(CHAR);
            out.varint(c);
        } else if (v instanceof Float f) {
            tag(FLOAT);
            out.fixed64(Double.doubleToRawLongBits(f));
        } else if (v instanceof boolean[] a) {
            return writeBooleanArray(a);
        } else if (v instanceof byte[] a) {
            return writeByteArray(a);
        } else if (v instanceof int[] a) {
            return writeIntArray(a);
        } else if (v instanceof long[] a) {
            return writeLongArray(a);
        } else if (v instanceof double[] a) {
            return writeDoubleArray(a);
        } else {
            throw new IOException("can't beam a " + v.getClass().getName());
        }
        return this;
    }

    @Override
    public ValueWriter writeBeamable(Beamable v) throws IOException {
        return writeBeamable(v, (GenericWriter<?>[]) null);
    }

    @Override
    public ValueWriter writeBeamable(Beamable v, GenericWriter<?>... typeArgumentWriters) throws IOException {
        if (v == null) {
            return tag(NULL);
        }
        Registry.Model model = model(v);
        if (v instanceof BeamableParticle || !(v instanceof Objectbased || v instanceof BeamableEnum)) {
            writeObject(v, model, 0, typeArgumentWriters);
            return this;
        }
        referenceWritten = false;
        int oid = handler.presentBeamable(oidWriter, v);
        if (referenceWritten != (oid == 0)) {
            throw new IOException("reference handler returned " + oid + (referenceWritten ? " after writing a reference" : " without writing a reference"));
        }
        if (oid == 0) {
            written++;
        } else {
            writeObject(v, model, oid, typeArgumentWriters);
        }
        return this;
    }

    @Override
    public ValueWriter writeBeamableParticle(BeamableParticle v) throws IOException {
        if (v == null) {
            return tag(NULL);
        }
        writeObject(v, model(v), 0, null);
        return this;
    }

    private void writeReference(int oid) throws IOException {
        if (referenceWritten) {
            throw new IOException("a reference handler wrote two references for one beamable");
        }
        out.u8(REFERENCE);
        out.zigzag(oid);
        referenceWritten = true;
    }

    private static Registry.Model model(Beamable v) throws IOException {
        // the class's own registration first: the viewer's wrapper reports the beam id it wraps
        BeamInfo<?> own = Registry.infoOrNull(v.getClass());
        Registry.Model model = Registry.model(own != null ? own.beamId() : v.beamId());
        if (model == null) {
            throw new IOException(v.getClass().getName() + " (beam id " + v.beamId() + ") is not registered by any ScottysAgent");
        }
        return model;
    }

    private void writeObject(Beamable v, Registry.Model model, int oid, GenericWriter<?>[] typeArgumentWriters) throws IOException {
        Integer index = descriptors.get(model.info.beamId());
        if (index == null) {
            index = descriptors.size();
            descriptors.put(model.info.beamId(), index);
            out.u8(OBJECT_DEF);
            out.varint(index);
            Wire.writeDesc(out, model);
        } else {
            out.u8(OBJECT);
            out.varint(index);
        }
        out.zigzag(oid);
        int outer = written;
        counter.enter(model.className);
        try {
            if (model.info.isEnum()) {
                written = 0;
                writeString(((Enum<?>) v).name());
                return;
            }
            for (Registry.Level level : model.levels) {
                written = 0;
                GenericWriter<?>[] writers = level == model.leaf() ? typeArgumentWriters : null;
                level.def().writeFields(v, this, Wire.padded(writers, level.typeParameters(), ANY_WRITER, GenericWriter<?>[]::new));
                if (written != level.stored().length) {
                    throw new IOException(level.def() + " wrote " + written + " values for its " + level.stored().length + " registered fields");
                }
            }
        } finally {
            counter.exit();
            written = outer + 1;
        }
    }

    @Override
    public ValueWriter writeBooleanArray(boolean[] v) throws IOException {
        return array(v, BOOLEANS, o -> {
            for (boolean b : v) {
                o.u8(b ? 1 : 0);
            }
        });
    }

    @Override
    public ValueWriter writeByteArray(byte[] v) throws IOException {
        return array(v, BYTES, o -> o.bytes(v, 0, v.length));
    }

    @Override
    public ValueWriter writeIntArray(int[] v) throws IOException {
        return array(v, INTS, o -> {
            for (int i : v) {
                o.zigzag(i);
            }
        });
    }

    @Override
    public ValueWriter writeLongArray(long[] v) throws IOException {
        return array(v, LONGS, o -> {
            for (long l : v) {
                o.zigzag(l);
            }
        });
    }

    @Override
    public ValueWriter writeDoubleArray(double[] v) throws IOException {
        return array(v, DOUBLES, o -> {
            for (double d : v) {
                o.fixed64(Double.doubleToRawLongBits(d));
            }
        });
    }

    /** NULL for a null array, else its tag, its length and the elements. */
    private ValueWriter array(Object v, int tag, IoConsumer<Out> elements) throws IOException {
        if (v == null) {
            return tag(NULL);
        }
        tag(tag);
        out.varint(Array.getLength(v));
        elements.accept(out);
        return this;
    }

    @Override
    public ValueWriter writeSequence(int size, IoConsumer<ValueWriter> elements) throws IOException {
        return composite(SEQUENCE, size, size, elements);
    }

    @Override
    public ValueWriter writeMap(int size, IoConsumer<ValueWriter> entries) throws IOException {
        return composite(MAP, size, 2 * size, entries);
    }

    private ValueWriter composite(int tag, int size, int values, IoConsumer<ValueWriter> body) throws IOException {
        if (size < 0) {
            throw new IllegalArgumentException("negative size " + size);
        }
        out.u8(tag);
        out.varint(size);
        int outer = written;
        written = 0;
        body.accept(this);
        if (written != values) {
            throw new IOException("wrote " + written + " values where " + values + " were announced");
        }
        written = outer + 1;
        return this;
    }

    /** Without a handler: every identity-bearing beamable in full once per graph, then by reference. */
    private static final class DefaultHandler extends TransporterReferenceHandler {
        private final Map<Beamable, Integer> oids = new IdentityHashMap<>();

        DefaultHandler() {
            super(1);
        }

        @Override
        public int presentBeamable(IoIntConsumer oidWriter, Beamable beamable) throws IOException {
            Integer oid = oids.get(beamable);
            if (oid == null) {
                oid = -1 - oids.size();
                oids.put(beamable, oid);
            }
            return handleReference(oidWriter, beamable, oid);
        }
    }
}
