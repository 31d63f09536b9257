/* Stand-in for the maker's com.calnolio.base scotty API (see README): only what the objectbase calls. */
package com.calnolio.base.scotty.underthehood;

import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.BeamInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * How one beamable class is beamed: its superclass, its fields in stream order (transient ones
 * included, for the field indexes of persistent objects), its reader constructor and its writer.
 * Built by an agent through {@link ScottysAgent#register}.
 */
public final class BeamableDef<T> {
    @FunctionalInterface
    public interface Reader<T> {
        T read(BeamableObjectReader reader) throws IOException;
    }

    @FunctionalInterface
    public interface TypedReader<T> {
        T read(BeamableObjectReader reader, GenericReader<?>[] typeArgumentReaders) throws IOException;
    }

    @FunctionalInterface
    public interface Writer {
        void write(Object beamable, ValueWriter writer) throws IOException;
    }

    @FunctionalInterface
    public interface TypedWriter {
        void write(Object beamable, ValueWriter writer, GenericWriter<?>[] typeArgumentWriters) throws IOException;
    }

    private record Field(String name, Type type, boolean isTransient) {
    }

    private final BeamInfo<T> beamInfo;
    private final String javaName;
    private final List<Field> fields = new ArrayList<>();
    private BeamId superClass;
    private Reader<? extends T> reader;
    private TypedReader<? extends T> typedReader;
    private Writer writer;
    private TypedWriter typedWriter;

    BeamableDef(BeamInfo<T> beamInfo, String javaName) {
        this.beamInfo = beamInfo;
        this.javaName = javaName;
    }

    public BeamableDef<T> superClass(BeamId superBeamId) {
        this.superClass = superBeamId;
        return this;
    }

    /** since: the version that added the field (its legacy value comes from BeamInfo.added). */
    public BeamableDef<T> field(int since, String name, Type type) {
        fields.add(new Field(name, type, false));
        return this;
    }

    public BeamableDef<T> transientField(String name) {
        fields.add(new Field(name, null, true));
        return this;
    }

    public BeamableDef<T> read(Reader<? extends T> reader) {
        this.reader = reader;
        return this;
    }

    public BeamableDef<T> readTyped(TypedReader<? extends T> reader) {
        this.typedReader = reader;
        return this;
    }

    public BeamableDef<T> write(Writer writer) {
        this.writer = writer;
        return this;
    }

    public BeamableDef<T> writeTyped(TypedWriter writer) {
        this.typedWriter = writer;
        return this;
    }

    // ---- read side, for scotty's implementation

    public BeamInfo<T> beamInfo() {
        return beamInfo;
    }

    /** The superclass's beam id, or null. */
    public BeamId superClassId() {
        return superClass;
    }

    /** Own fields, transient ones included. */
    public int fieldCount() {
        return fields.size();
    }

    public String fieldName(int index) {
        return fields.get(index).name;
    }

    public boolean isTransientField(int index) {
        return fields.get(index).isTransient;
    }

    /** The registered type of an own field, or null if there is none (transient or unknown). */
    public Type fieldType(String name) {
        for (Field f : fields) {
            if (f.name.equals(name)) {
                return f.type;
            }
        }
        return null;
    }

    /** Runs the reader constructor. */
    public T newInstance(BeamableObjectReader objectReader, GenericReader<?>[] typeArgumentReaders) throws IOException {
        if (typedReader != null) {
            return typedReader.read(objectReader, typeArgumentReaders);
        }
        if (reader != null) {
            return reader.read(objectReader);
        }
        throw new IOException(this + " has no reader, so it can't be materialized");
    }

    /** Writes this class level's own fields; false if the class has no writer. */
    public boolean writeFields(Object beamable, ValueWriter valueWriter, GenericWriter<?>[] typeArgumentWriters) throws IOException {
        if (typedWriter != null) {
            typedWriter.write(beamable, valueWriter, typeArgumentWriters);
        } else if (writer != null) {
            writer.write(beamable, valueWriter);
        } else {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return javaName + " (" + beamInfo.beamId() + ")";
    }
}
