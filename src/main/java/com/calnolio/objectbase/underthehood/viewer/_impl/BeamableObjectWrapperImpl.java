/*
 * Turns any beamable object into a generic, name-indexed view of its fields by beaming it into an
 * in-memory tunnel and reading the tunnel back as wrapper objects. wrap drives the round trip: the
 * writing transporter uses a SchemaRecorder as its reference handler, which stores each
 * objectbased object's class name, tunnel field names and transient indices per beam-id.
 * readValues then hands that recorder to a TunnelValueCollector as class information. Each wrapper
 * holds parallel arrays of names, values and transient flags sized by fieldCount, and reports the
 * wrapped object's beam-id. Nulls travel through the collector as a sentinel and are converted
 * back at the edges.
 */
package com.calnolio.objectbase.underthehood.viewer._impl;

import com.calnolio.base.collection.iterate.ObjectIterator;
import com.calnolio.base.collection.list.IList;
import com.calnolio.base.collection.list.IListBuilder;
import com.calnolio.base.collection.list.WList;
import com.calnolio.base.collection.listset.IListSet;
import com.calnolio.base.collection.listset.WListSet;
import com.calnolio.base.collection.map.ILinkedMap;
import com.calnolio.base.collection.map.IMap;
import com.calnolio.base.collection.map.IMapBuilder;
import com.calnolio.base.collection.map.WLinkedMap;
import com.calnolio.base.collection.map.WMap;
import com.calnolio.base.collection.set.ISet;
import com.calnolio.base.collection.set.ISetBuilder;
import com.calnolio.base.collection.set.WSet;
import com.calnolio.base.io.particle.RParticleTunnel;
import com.calnolio.base.io.ram.RRamTunnel;
import com.calnolio.base.io.ram.RamTunnels;
import com.calnolio.base.io.ram.WRamTunnel;
import com.calnolio.base.io.sugar.IoIntConsumer;
import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.BeamableObject;
import com.calnolio.base.scotty.MaterializerReferenceHandler;
import com.calnolio.base.scotty.Scotty;
import com.calnolio.base.scotty.Transporter;
import com.calnolio.base.scotty.TransporterSettings;
import com.calnolio.base.scotty.tool.ScottysTools;
import com.calnolio.base.scotty.tool.TunnelAnalyzer;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;
import com.calnolio.base.scotty.underthehood.PersistentBeamableObject;
import com.calnolio.base.scotty.underthehood.ValueWriter;
import com.calnolio.base.scotty.underthehood.objectbase.ObjectbaseTrojan;
import com.calnolio.base.scotty.underthehood.objectbase.Objectbased;
import com.calnolio.base.scotty.underthehood.objectbase.ObjectbasedBeamableObject;
import com.calnolio.base.sugar.Checks;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.base.superjava.NoSuperJava;
import com.calnolio.objectbase._internal.ObjectbaseTransporterReferenceHandler;
import com.calnolio.objectbase.underthehood.viewer.BeamableObjectWrapper;
import com.calnolio.objectbase.underthehood.viewer.ExternalClassInformation;

import java.io.IOException;
import java.util.NoSuchElementException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Wrapper exposing the field data of a beamable object.
 */
@EnhancedBySuperJava
public final class BeamableObjectWrapperImpl extends PersistentBeamableObject implements BeamableObjectWrapper {

    /**
     * Beam metadata for the wrapper type; the constructor validates every new instance against it.
     */
    public static final BeamInfo<BeamableObjectWrapperImpl> BEAM_INFO = BeamInfo.of(
            BeamableObjectWrapperImpl.class,
            779, 5264
    );

    // sentinel object for representing null values
    private static final Object nullPlaceholder = "<null>";

    /**
     * Parallel arrays indexed by field position, each of length fieldCount, filled only by the
     * package-level constructor.
     */
    private final transient String[] fieldNames;
    private final transient Object[] fieldValues;
    /**
     * Null when no class information was supplied; isTransientField then defers to the superclass.
     */
    private final transient boolean[] fieldIsTransient;
    private final transient int fieldCount;
    private final transient String className;
    /**
     * Beam-id of the wrapped object, which beamId() returns in place of an id for the wrapper
     * type.
     */
    private final transient BeamId wrappedBeamId;

    /**
     * Reference handler used while writing in wrap. Each object presented with an oid has its
     * schema captured before its reference is written, and the same instance later answers schema
     * queries while the tunnel is read.
     */
    @EnhancedBySuperJava
    private static final class SchemaRecorder extends ObjectbaseTransporterReferenceHandler implements ExternalClassInformation {
        /**
         * Keyed by beam-id, so all instances of one type share the schema of the first one seen.
         */
        private final WMap<BeamId, WrappedSchema> objectInfos;

        public SchemaRecorder() {
            this.objectInfos = WMap.of();
        }

        @Override
        protected int presentObjectWithOid(@NotNull IoIntConsumer writer, @NotNull Objectbased obj) throws IOException {
            int oid = ObjectbaseTrojan._getOid(obj);
            // The cast throws ClassCastException for an Objectbased that is not an
            // ObjectbasedBeamableObject.
            ObjectbasedBeamableObject obbaseObj = (ObjectbasedBeamableObject)obj;
            // Recording happens before the oid check, so a schema is stored even when the zero-oid
            // check then throws.
            this.recordObject(obbaseObj);
            Checks.checkState(oid != 0);
            return this.handleReference(writer, obbaseObj, oid);
        }

        private void recordObject(ObjectbasedBeamableObject instance) {
            BeamId beamId = instance.beamId();
            // Only the first instance of a beam-id is recorded; later ones never overwrite it.
            if(!objectInfos.containsKey(beamId)) {
                objectInfos.inject(beamId, new WrappedSchema(instance));
            }
        }

        @Override
        public IList<String> fieldNames(BeamId beamId, IList<String> defaultFieldNames) {
            // Falls back to the caller's default names for a beam-id that was never recorded;
            // className below does the same.
            return  objectInfos.getAsOptional(beamId).map(WrappedSchema::getFieldNames).orElse(defaultFieldNames);
        }

        @Override
        public String className(BeamId beamId, String defaultClassName) {
            return  objectInfos.getAsOptional(beamId).map(WrappedSchema::getClassName).orElse(defaultClassName);
        }

        @Override
        public ISet<Integer> transientFields(BeamId beamId) {
            // Unknown beam-ids get an empty set, so no field of theirs is treated as transient.
            return  objectInfos.getAsOptional(beamId).map(WrappedSchema::getTransientFields).orElse(ISet.of());
        }
    }

    /**
     * Snapshot of one object's runtime class name, its field names in tunnel order and the indices
     * of its transient fields.
     */
    @EnhancedBySuperJava
    private static final class WrappedSchema {

        private final IList<String> fieldNames;
        private final String className;
        private final ISet<Integer> transientFieldIndices;

        private WrappedSchema(ObjectbasedBeamableObject object) {
            this.className = object.getClass().getName();
            IListBuilder<String> fieldBuilder = IListBuilder.of();
            ISetBuilder<Integer> transientBuilder = ISetBuilder.of();
            int fieldCount = object._fieldCount();
            // Position i in fieldNames matches field index i, so the transient indices line up
            // with the names list.
            for (int i = 0; i < fieldCount; i++) {
                fieldBuilder.inject(object._getFieldNameInTunnel(i));
                if(object._isTransientField(i)) {
                    transientBuilder.inject(i);
                }
            }
            this.fieldNames = fieldBuilder.build();
            this.transientFieldIndices = transientBuilder.build();
        }

        private IList<String> getFieldNames() {
            return fieldNames;
        }

        private String getClassName() {
            return className;
        }

        private ISet<Integer> getTransientFields() {
            return transientFieldIndices;
        }
    }

    /**
     * Builds a wrapper from the ordered field values read for one object. Names come from the
     * class information when it knows the beam-id, otherwise from the map's keys. fieldCount
     * follows the chosen names and can exceed the number of transaction values because transient
     * fields carry none.
     */
    BeamableObjectWrapperImpl(@NotNull WLinkedMap<String, Object> txnValues, @NotNull String transformedClassName, @NotNull BeamId beamId, @Nullable ExternalClassInformation classInformation) {

        IList<String> transactionFieldNames = IList.ofAll(txnValues.keys());
        this.wrappedBeamId = beamId;
        IList<String> wrappedFieldNames = classInformation != null
                ? classInformation.fieldNames(beamId, transactionFieldNames)
                : transactionFieldNames;
        this.fieldCount = wrappedFieldNames.size();
        if(classInformation != null) {
            this.className = classInformation.className(beamId, transformedClassName);
            ISet<Integer> transientFields = classInformation.transientFields(beamId);
            assert transientFields != null;
            this.fieldIsTransient = new boolean[fieldCount];
            // Every transient index must be below fieldCount, or this throws
            // ArrayIndexOutOfBoundsException.
            transientFields.forEach(transientIndex -> fieldIsTransient[transientIndex] = true);
        } else {
            this.className = transformedClassName;
            this.fieldIsTransient = null;
        }

        // Fewer transaction names than fields is allowed; more is not.
        assert transactionFieldNames.size() <= this.fieldCount;
        this.fieldNames = new String[fieldCount];
        this.fieldValues = new Object[fieldCount];
        wrappedFieldNames.forEachWithIndex((index, fieldName) -> fieldNames[index] = fieldName);

        // transient fields carry no value in the transaction, except for the first field which is always read
        ObjectIterator<Object> txnIterator = txnValues.values().iterator();
        // Example: fieldCount 3, transient index 1 and transaction values a, b give fieldValues
        // [a, null, b]. Skipped fields stay null, and index 0 consumes a value even when marked
        // transient.
        for (int txnIndex = 0; txnIndex < this.fieldCount; txnIndex++) {
            // fieldIsTransient is null when no class information was given. In that case this falls
            // back to the superclass's transient check.
            if(txnIndex != 0 && isTransientField(txnIndex)) {
                continue;
            }
            // Values are taken in the linked map's order, one for each field that is not skipped,
            // and the sentinel becomes a real null here.
            fieldValues[txnIndex] = placeholderToNull(txnIterator.next());
        }

        // Validation runs last, after every field array is filled.
        BEAM_INFO.validate(this);
    }

    /**
     * Wrappers are never materialized from a tunnel; this reader constructor always throws.
     */
    @NoSuperJava
    BeamableObjectWrapperImpl(BeamableObjectReader _txn_reader) {
        throw new IllegalStateException("BeamableObjectWrapper is not supposed to be beamed or materialized");
    }

    @NoSuperJava
    @Override public @NotNull BeamId beamId() {
        return this.wrappedBeamId;
    }

    /**
     * Writing a wrapper into a tunnel always throws as well.
     */
    @NoSuperJava
    static void writeTo(BeamableObjectWrapperImpl beamable, ValueWriter _txn_valueWriter) {
        throw new IllegalStateException("BeamableObjectWrapper is not supposed to be beamed or materialized");
    }

    @NoSuperJava
    @Override public Object _getFieldValue(int index) {
        return  getFieldData(index);
    }

    @NoSuperJava
    @Override public void _setFieldValue(int index, Object value) {
        setFieldData(index, value);
    }

    @Override public int _fieldCount() {
        return fieldCount;
    }

    /**
     * Routes through isTransientField, so class information, when present, takes precedence over
     * the superclass.
     */
    @Override public boolean _isTransientField(int index) {
        return this.isTransientField(index);
    }

    @Override public String _getFieldNameInTunnel(int index) {
        return fieldNames[index];
    }

    /**
     * Beams objectToWrap into a fresh RAM tunnel and reads it back. The first try-with-resources
     * closes the tunnel before start() opens it for reading. The recorder filled during writing is
     * passed to readValues so wrappers get the real class and field names. Any IOException becomes
     * IllegalStateException.
     */
    public static BeamableObjectWrapper wrap(@NotNull BeamableObject objectToWrap) {
        try {
            WRamTunnel encodedTunnel = RamTunnels.of();
            SchemaRecorder recorder = new SchemaRecorder();
            try (encodedTunnel) {
                Transporter writingTransporter = Scotty.newTransporter(TransporterSettings
                        .ofNewestVersion(TransporterSettings.Encoding.BINARY)
                        .withReferenceHandlerSupplier(() -> recorder),
                        encodedTunnel);
                writingTransporter.startObjectGraph();
                writingTransporter.beamValue(valueWriter -> valueWriter.writeAny(objectToWrap));
                writingTransporter.endObjectGraph();
            }
            try(RRamTunnel transformedTunnel = encodedTunnel.start()) {
                // Passes the wrapped object's runtime class name and no materializer reference
                // handler.
                @NotNull WList<Object> transformedValues = readValues(transformedTunnel, objectToWrap.getClass().getName(), null, recorder);
                assert transformedValues.size() == 1;
                // The single collected value is cast to a wrapper after the sentinel is mapped
                // back, so a null top-level value returns null.
                return (BeamableObjectWrapper) placeholderToNull(transformedValues.get(0));
            }
        }
        catch (IOException e) {
            throw new IllegalStateException("Failed to read fields of BeamableObject", e);
        }
    }

    @Override public @NotNull IList<String> fields() {
        return IList.of(fieldNames);
    }

    @Override public int fieldCount() {
        return fieldCount;
    }

    @Override
    public @NotNull String className() {
        return className;
    }

    /**
     * Linear scan in field order. With duplicate names the first match wins. An unknown name
     * throws IllegalArgumentException instead of returning null, because null is a valid field
     * value.
     */
    @Override public @Nullable Object getFieldData(@NotNull String fieldName) {
        for (int index = 0; index < fieldNames.length; index++) {
            if(fieldNames[index].equals(fieldName)) {
                return fieldValues[index];
            }
        }
        throw new IllegalArgumentException("getFieldData(): unknown field name " + fieldName);
    }

    @Override public @Nullable Object getFieldData(int index) {
        return fieldValues[index];
    }

    @Override public void setFieldData(int index, @Nullable Object value) {
        fieldValues[index] = value;
    }

    /**
     * The superclass's _isTransientField must be called through super: this class overrides
     * _isTransientField to call back here, so calling it directly would recurse.
     */
    @Override public boolean isTransientField(int index) {
        return this.fieldIsTransient != null
                ? this.fieldIsTransient[index]
                : super._isTransientField(index);
    }

    /**
     * Yields field values in index order but skips every null entry, so null fields and skipped
     * transient fields are absent. Example: values [a, null, b] yield a, then b.
     */
    @Override public ObjectIterator<Object> valueIterator() {
        return new ObjectIterator<Object>() {
            private int position;
            private Object pendingValue;

            @Override public @NotNull Object next() {
                if(!hasNext()) {
                    throw new NoSuchElementException("BeamableObjectWrapper.valueIterator(): no such element");
                }
                assert pendingValue != null;
                Object value = pendingValue;
                pendingValue = null;
                return value;
            }

            @Override public boolean hasNext() {
                // Advances position until a non-null value is buffered; repeated hasNext calls
                // keep the buffered value instead of skipping it.
                while (pendingValue == null) {
                    if(position < fieldCount) {
                        pendingValue = fieldValues[position++];
                    }
                    else {
                        return false;
                    }
                }
                return true;
            }
        };
    }

    /** Gets the beam-id of the wrapped object (can be either an internal object type like List or Map, or a user object). */
    public BeamId wrappedBeamId() {
        return wrappedBeamId;
    }

    // map from beam-id to name of field holding the plain value
    private static final IMap<BeamId, String> valueFieldNameByType;
    static {
        valueFieldNameByType = IMapBuilder.<BeamId, String>of()
                .inject(IList.BEAM_INFO.beamId(), "value")
                .inject(WList.BEAM_INFO.beamId(), "value")
                .inject(IListSet.BEAM_INFO.beamId(), "value")
                .inject(WListSet.BEAM_INFO.beamId(), "value")
                .inject(ISet.BEAM_INFO.beamId(), "value")
                .inject(WSet.BEAM_INFO.beamId(), "value")
                .inject(IMap.BEAM_INFO.beamId(), "value")
                .inject(WMap.BEAM_INFO.beamId(), "value")
                .inject(ILinkedMap.BEAM_INFO.beamId(), "value")
                .inject(WLinkedMap.BEAM_INFO.beamId(), "value")
                .build();
    }

    /** Gets the plain value of a given wrapper object (internal class), or returns the original object if it is not a wrapper. */
    static Object unwrapValue(Object object) {
        // Only wrappers of the listed collection beam-ids are unwrapped; other wrappers and
        // non-wrappers are returned unchanged. A listed wrapper without a value field makes
        // getFieldData throw.
        if(object instanceof BeamableObjectWrapperImpl) {
            BeamableObjectWrapperImpl wrapper = (BeamableObjectWrapperImpl) object;
            BeamId beamId = wrapper.wrappedBeamId();
            @Nullable String valueFieldName = valueFieldNameByType.getOrNull(beamId);
            if(valueFieldName != null) {
                return wrapper.getFieldData(valueFieldName);
            }
        }
        return object;
    }

    static WList<Object> readValues(RParticleTunnel tunnel, @Nullable String className, @Nullable MaterializerReferenceHandler referenceHandler, @Nullable ExternalClassInformation schemaRecorder) {
        // Analyzes the whole tunnel with a TunnelValueCollector that receives the class name,
        // reference handler and class information, then returns the values it collected; wrap
        // expects exactly one.
        TunnelAnalyzer analyzer = ScottysTools.newAnalyzer(tunnel);
        TunnelValueCollector tunnelVisitor = new TunnelValueCollector(className, referenceHandler, schemaRecorder);
        analyzer.analyze(tunnelVisitor);
        return tunnelVisitor.collectedValues();
    }

    static @NotNull Object nullToPlaceholder(@Nullable Object value) {
        // Maps null to the sentinel so a null value can pass where a non-null object is required.
        return value == null ? nullPlaceholder : value;
    }

    static @Nullable Object placeholderToNull(@NotNull Object value) {
        // Compares by reference, so only the sentinel object itself turns into null.
        return value == nullPlaceholder ? null : value;
    }
}
