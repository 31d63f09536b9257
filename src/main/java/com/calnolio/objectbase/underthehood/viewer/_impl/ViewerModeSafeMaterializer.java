/*
 * Rebuilds values written through a particle tunnel for a viewer, where stored objects arrive as
 * generic wrappers rather than their real classes. A caller brackets work with startObjectGraph
 * and endObjectGraph, and in between materializeValue passes a ValueReaderImpl whose read methods
 * each take the next element from a list that readNextValue fills from the tunnel on first use.
 * Wrappers of four known classes (replication header, objectbase, commit event, binding fixup) are
 * rebuilt into real objects from their named fields. Any other value is passed on as it is, except
 * that placeholders become null. The counter keeps its limits and flags in its own fields and
 * returns the materializer so calls can be chained.
 */
package com.calnolio.objectbase.underthehood.viewer._impl;

import com.calnolio.base.collection.list.IByteList;
import com.calnolio.base.collection.list.IList;
import com.calnolio.base.collection.list.RList;
import com.calnolio.base.collection.list.WList;
import com.calnolio.base.collection.map.IMap;
import com.calnolio.base.collection.map.RMap;
import com.calnolio.base.collection.map.WLinkedMap;
import com.calnolio.base.io.particle.RParticleTunnel;
import com.calnolio.base.io.sugar.IoFunction;
import com.calnolio.base.misc.Uuid;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.Beamable;
import com.calnolio.base.scotty.BeamableObject;
import com.calnolio.base.scotty.BeamableParticle;
import com.calnolio.base.scotty.Counter;
import com.calnolio.base.scotty.Legacy;
import com.calnolio.base.scotty.MaterializerSettings;
import com.calnolio.base.scotty.SafeMaterializer;
import com.calnolio.base.scotty.underthehood.GenericReader;
import com.calnolio.base.scotty.underthehood.ValueReader;
import com.calnolio.base.sugar.Checks;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.objectbase._changes.ChangeElement;
import com.calnolio.objectbase._changes.DatabaseLoadContext;
import com.calnolio.objectbase._internal.BeamableObjectbase;
import com.calnolio.objectbase._internal.BindingFixup;
import com.calnolio.objectbase._internal.ReplicationHeader;
import com.calnolio.objectbase.txn._internal.CommitEvent;
import com.calnolio.objectbase.txn._internal.HugeBuffer;
import com.calnolio.objectbase.underthehood.viewer.BeamableObjectWrapper;
import com.calnolio.objectbase.underthehood.viewer.ExternalClassInformation;

import java.io.IOException;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@EnhancedBySuperJava
public final class ViewerModeSafeMaterializer implements SafeMaterializer {

    /**
     * Source of all values; the first readNextValue call reads from it, and close closes it.
     */
    private final RParticleTunnel tunnel;

    /**
     * Passed unchanged to BeamableObjectWrapperImpl.readValues when the values are first read;
     * null is allowed.
     */
    @Nullable
    private final ExternalClassInformation classInformation;

    /**
     * True only between startObjectGraph and endObjectGraph; materializeValue requires it.
     */
    private boolean objectGraphInProgress;

    /**
     * Starts as MaterializerSettings.of(); its referenceHandlerSupplier is queried once, on the
     * first readNextValue call.
     */
    private MaterializerSettings settings;

    /**
     * Null until legacy(Legacy) is called; only stored and returned here.
     */
    private Legacy legacy;

    private final Counter<SafeMaterializer> counter;

    private boolean open;

    /**
     * Null until the first read, then holds every value not yet handed out; endObjectGraph does
     * not clear it, so later graphs continue from where the previous one stopped.
     */
    private WList<Object> pendingValues;

    /**
     * Non-null only while an object graph is in progress, because startObjectGraph creates it and
     * endObjectGraph drops it.
     */
    @Nullable
    private ValueReaderImpl valueReader;

    /**
     * Passed to HugeBuffer.wrap for each change element rebuilt in readCommitEvent.
     */
    private final int chunkSize;

    public ViewerModeSafeMaterializer(RParticleTunnel tunnel,
                                      @Nullable ExternalClassInformation classInformation,
                                      int chunkSize) {
        this.tunnel = tunnel;
        this.classInformation = classInformation;
        this.objectGraphInProgress = false;
        this.settings = MaterializerSettings.of();
        this.chunkSize = chunkSize;
        // Bookkeeping-only counter: setters just store the value and return the outer materializer
        // for chaining, and totalVirtualBytes reports a field that only reset changes (to zero).
        this.counter = new Counter<SafeMaterializer>() {

            private long virtualBytesUsed;
            private long virtualBytesLimitValue;
            private boolean insightEnabledFlag;
            private int stackLimitValue;

            @Override
            public long totalVirtualBytes() {
                return virtualBytesUsed;
            }

            @Override
            public SafeMaterializer reset() {
                virtualBytesUsed = 0L;
                return ViewerModeSafeMaterializer.this;
            }

            @Override
            public SafeMaterializer virtualBytesLimit(long limit) {
                virtualBytesLimitValue = limit;
                return ViewerModeSafeMaterializer.this;
            }

            public long virtualBytesLimit() {
                return virtualBytesLimitValue;
            }

            @Override
            public SafeMaterializer insightEnabled(boolean enabled) {
                insightEnabledFlag = enabled;
                return ViewerModeSafeMaterializer.this;
            }

            public boolean insightEnabled() {
                return insightEnabledFlag;
            }

            @Override
            public Insight insight() {
                return new Insight() {

                    public RList<ClassInsight> classInsights() {
                        return IList.of();
                    }

                    @Override
                    public RList<String> maxStack() {
                        return IList.of();
                    }
                };
            }

            public int stackLimit() {
                return stackLimitValue;
            }

            @Override
            public SafeMaterializer stackLimit(int limit) {
                this.stackLimitValue = limit;
                return ViewerModeSafeMaterializer.this;
            }

            public String debugInfo() {
                return "total " + virtualBytesUsed;
            }
        };
        this.open = true;
    }

    @Override
    public <T> T materializeValue(IoFunction<ValueReader, T> function) throws IOException {
        // Fails unless startObjectGraph was called and endObjectGraph has not been called since,
        // so the function never receives a null reader.
        Checks.checkState(objectGraphInProgress);
        return function.apply(valueReader);
    }

    @Override
    public SafeMaterializer startObjectGraph() {
        objectGraphInProgress = true;
        // A fresh reader per graph, but it shares the materializer's pendingValues, so values are
        // not re-read.
        valueReader = new ValueReaderImpl();
        return this;
    }

    @Override
    public SafeMaterializer endObjectGraph() {
        objectGraphInProgress = false;
        valueReader = null;
        return this;
    }

    public boolean isObjectGraphInProgress() {
        return objectGraphInProgress;
    }

    @Override
    public void close() throws IOException {
        tunnel.close();
        open = false;
    }

    public MaterializerSettings settings() {
        return settings;
    }

    @Override
    public SafeMaterializer settings(MaterializerSettings settings) {
        this.settings = settings;
        return this;
    }

    public Legacy legacy() {
        return legacy;
    }

    @Override
    public SafeMaterializer legacy(Legacy legacy) {
        this.legacy = legacy;
        return this;
    }

    @Override
    public Counter<SafeMaterializer> counter() {
        return counter;
    }

    @Override
    public boolean available() throws IOException {
        return tunnel.available();
    }

    @Override
    @NotNull
    public String debugInfo() {
        return "ViewerModeSafeMaterializer , tunnel : " + tunnel.debugInfo();
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    // Reads all values lazily on first use, then hands them out one by one, turning known wrapped classes back into real objects.
    private Object readNextValue() {
        // The whole stream is read in one call, so the first read of the first graph may block
        // until the tunnel has delivered everything readValues consumes.
        if (pendingValues == null) {
            pendingValues = BeamableObjectWrapperImpl.readValues(tunnel, null, settings.referenceHandlerSupplier.get(), classInformation);
        }
        // Removes and returns the head, so values come out in stream order and each is handed out
        // once.
        Object nextValue = pendingValues.extractAtReturningElement(0);
        if (nextValue instanceof BeamableObjectWrapper) {
            BeamableObjectWrapper wrapper = (BeamableObjectWrapper) nextValue;
            // Matching is by exact class-name string against the constants below; a wrapper of any
            // other class falls through and is returned as the wrapper itself.
            if (wrapper.className().equals(replicationHeaderClassName)) {
                return readReplicationHeader(wrapper);
            } else if (wrapper.className().equals(beamableObjectbaseClassName)) {
                return readObjectbase(wrapper);
            } else if (wrapper.className().equals(commitEventClassName)) {
                return readCommitEvent(wrapper);
            } else if (wrapper.className().equals(bindingFixupClassName)) {
                return readBindingFixup(wrapper);
            }
        }
        // Non-wrapper values and wrappers of unlisted classes end up here; placeholderToNull turns
        // a placeholder into null.
        return BeamableObjectWrapperImpl.placeholderToNull(nextValue);
    }

    private static BeamableObjectbase readObjectbase(BeamableObjectWrapper wrapper) {
        // The uuid field holds a String here, while ReplicationHeader and CommitEvent store their
        // ids as nested wrappers that readUuid decodes.
        @NotNull Uuid uuid = Uuid.of(Objects.requireNonNull((String) wrapper.getFieldData("uuid")));
        // Root keys arrive as Long and are narrowed to int; for example key 7L becomes entry 7,
        // while a key above Integer.MAX_VALUE would wrap around.
        IMap roots = IMap.ofAll(Objects.requireNonNull((WLinkedMap<Long, BeamableObject>) wrapper.getFieldData("roots"))
                .map(entry -> RMap.Entry.of((int) (long) entry.key(), entry.value())));
        return new BeamableObjectbase(uuid, roots);
    }

    static final String replicationHeaderClassName = ReplicationHeader.class.getName();

    private static ReplicationHeader readReplicationHeader(BeamableObjectWrapper wrapper) {
        // Stored numbers arrive boxed as Long, so each is unboxed and then narrowed;
        // requireNonNull turns a missing required field into a NullPointerException.
        int lastLNID = (int) (long) Objects.requireNonNull((Long) wrapper.getFieldData("lastLNID"));
        @NotNull Uuid objectbaseId = readUuid(Objects.requireNonNull((BeamableObjectWrapper) wrapper.getFieldData("objectbaseId")));
        long revisionId = Objects.requireNonNull((Long) wrapper.getFieldData("revisionId"));
        Long versionOfDataStream = (Long) wrapper.getFieldData("versionOfDataStream");
        // versionOfDataStream is the only optional field here; when it is absent the header gets
        // 0.
        int versionOfDataStreamInt = versionOfDataStream != null ? (int) (long) versionOfDataStream : 0;

        return new ReplicationHeader(lastLNID, objectbaseId, revisionId, versionOfDataStreamInt);
    }

    private static Uuid readUuid(BeamableObjectWrapper wrapper) {
        long mostSignificantBits = Objects.requireNonNull((Long) wrapper.getFieldData("mostSignificantBits"));
        long leastSignificantBits = Objects.requireNonNull((Long) wrapper.getFieldData("leastSignificantBits"));
        // UUID.toString gives lower-case hex with hyphens, which is upper-cased with a fixed
        // locale so the text does not depend on the default locale.
        return Uuid.of(new UUID(mostSignificantBits, leastSignificantBits).toString().toUpperCase(Locale.ENGLISH));
    }

    static final String beamableObjectbaseClassName = BeamableObjectbase.class.getName();


    static final String commitEventClassName = CommitEvent.class.getName();

    private CommitEvent readCommitEvent(BeamableObjectWrapper wrapper) {
        @NotNull Uuid objectbaseId = readUuid(Objects.requireNonNull((BeamableObjectWrapper) wrapper.getFieldData("objectbaseId")));
        int maxLnID = (int) (long) Objects.requireNonNull((Long) wrapper.getFieldData("maxLnID"));
        long revisionId = Objects.requireNonNull((Long) wrapper.getFieldData("revisionId"));
        boolean eof = Objects.requireNonNull((Boolean) wrapper.getFieldData("eof"));
        String txnName = Objects.requireNonNull((String) wrapper.getFieldData("txnName"));
        long time = Objects.requireNonNull((Long) wrapper.getFieldData("time"));
        // Each change element takes its owner id, the byte list under changeData.value as the
        // first chunk, any moreChangeData chunks after it, and chunkSize, all handed to
        // HugeBuffer.wrap.
        IList<ChangeElement> changeElements = IList.ofAll(Objects.requireNonNull((WList<BeamableObjectWrapperImpl>) wrapper.getFieldData("changeElements"))
                .map(impl -> new ChangeElement(readOwnerLnId(impl), HugeBuffer.wrap(Objects.requireNonNull((IByteList) Objects.requireNonNull((BeamableObjectWrapperImpl) impl.getFieldData("changeData"))
                        .getFieldData("value")), readMoreChangeData(impl), chunkSize))));
        // Optional: when absent, the event is built with a null renaming instruction.
        BeamableObjectWrapper renamingInstruction = (BeamableObjectWrapper) wrapper.getFieldData("renamingInstruction");
        DatabaseLoadContext.RenamingInstruction renamingInstructionObject = null;
        if (renamingInstruction != null) {
            int maxLNID = (int) (long) Objects.requireNonNull((Long) renamingInstruction.getFieldData("maxLnID"));
            // List items are boxed Longs; each is narrowed to int, so 3L becomes 3.
            IList<Integer> renamingList = IList.ofAll(Objects.requireNonNull((WList)
                            renamingInstruction.getFieldData("renamingList"))
                    .map(o -> (int) (long) (Long) o));
            renamingInstructionObject = new DatabaseLoadContext.RenamingInstruction(maxLNID, renamingList);
        }
        long transactionId = Objects.requireNonNull((Long) wrapper.getFieldData("transactionId"));
        return new CommitEvent(objectbaseId, maxLnID, revisionId, eof, txnName, time, changeElements, renamingInstructionObject, transactionId);
    }

    @Nullable
    private static IList<IByteList> readMoreChangeData(BeamableObjectWrapperImpl impl) {
        Object moreChangeData = impl.getFieldData("moreChangeData");
        // No moreChangeData field means the data fits in the first chunk, and null is passed on to
        // HugeBuffer.wrap.
        if (moreChangeData == null) {
            return null;
        }
        return IList.ofAll(((WList<BeamableObjectWrapperImpl>) moreChangeData)
                .map(chunk -> Objects.requireNonNull((IByteList) chunk.getFieldData("value"))));
    }

    private static int readOwnerLnId(BeamableObjectWrapperImpl impl) {
        int ownerLnId = (int) (long) Objects.requireNonNull((Long) impl.getFieldData("ownerLnID"));
        // Zero is not a valid owner id; this is checked only when assertions are enabled.
        assert ownerLnId != 0;
        return ownerLnId;
    }

    static final String bindingFixupClassName = BindingFixup.class.getName();

    /**
     * ownerId and targetId are required for every binding and are narrowed from Long to int.
     */
    private static BindingFixup readBindingFixup(BeamableObjectWrapper wrapper) {
        IList<BindingFixup.OneBinding> fixupList = IList.ofAll(Objects.requireNonNull((WList<BeamableObjectWrapperImpl>) wrapper.getFieldData("fixupList"))
                .map(impl -> new BindingFixup.OneBinding((int) (long) Objects.requireNonNull((Long) impl.getFieldData("ownerId")),
                        (int) (long) Objects.requireNonNull((Long) impl.getFieldData("targetId")))));
        return new BindingFixup(fixupList);
    }

    @EnhancedBySuperJava
    private final class ValueReaderImpl implements ValueReader {

        @Nullable
        @Override
        public <T> T readNullable(@NotNull GenericReader<T> codec) {
            // The codec is not used; the next value is returned with an unchecked cast.
            return (T) readNextValue();
        }

        @Override
        public boolean readBoolean() {
            // Unboxing casts like this throw NullPointerException when the next value is null and
            // ClassCastException when it has a different type.
            return (Boolean) readNextValue();
        }

        @NotNull
        public boolean[] readBooleanArray() {
            return (boolean[]) readNextValue();
        }

        @Override
        public byte readByte() {
            return (Byte) readNextValue();
        }

        @NotNull
        public byte[] readByteArray() {
            return (byte[]) readNextValue();
        }

        @Override
        public int readInt() {
            // Integers may arrive as Long; they are narrowed, so 42L gives 42, while an Integer is
            // unboxed directly.
            Object value = readNextValue();
            if (value instanceof Long) {
                return (int) (long) (Long) value;
            } else {
                return (Integer) value;
            }
        }

        @NotNull
        public int[] readIntArray() {
            return (int[]) readNextValue();
        }

        @Override
        public long readLong() {
            return (Long) readNextValue();
        }

        @NotNull
        public long[] readLongArray() {
            return (long[]) readNextValue();
        }

        @Override
        public double readDouble() {
            return (Double) readNextValue();
        }

        @NotNull
        public double[] readDoubleArray() {
            return (double[]) readNextValue();
        }

        @NotNull
        @Override
        public String readString() {
            return (String) readNextValue();
        }

        @NotNull
        @Override
        public Object readAny() {
            return readNextValue();
        }

        @NotNull
        @Override
        public <T extends BeamableParticle> T readBeamableParticle(@NotNull BeamInfo<T> beamInfo) {
            return (T) readNextValue();
        }

        @NotNull
        @Override
        public <T extends Beamable> T readBeamable(@NotNull Class<T> clazz) {
            // The requested class is not checked here; a mismatch only shows up where the caller
            // uses the result.
            return (T) readNextValue();
        }

        @NotNull
        @Override
        public <T extends Beamable> T readBeamable(@NotNull Class<T> expectedClass, GenericReader<?>... forceFields) {
            // forceFields are not used; the next value is returned as it is.
            return (T) readNextValue();
        }

        @NotNull
        public <SEQ, E> SEQ readSequence(@NotNull Creator<SEQ> creator,
                                         @NotNull SequenceInjector<SEQ, E> injector,
                                         @NotNull Trimmer<SEQ> trimmer,
                                         @NotNull GenericReader<E> elementCodec) {
            // The creator, injector, trimmer and element codec are not called; the sequence is
            // taken already built from the stream.
            return (SEQ) readNextValue();
        }

        @NotNull
        public <MAP, K, V> MAP readMap(@NotNull Creator<MAP> creator,
                                       @NotNull MapInjector<MAP, K, V> injector,
                                       @NotNull Trimmer<MAP> trimmer,
                                       @NotNull GenericReader<K> keyCodec,
                                       GenericReader<V> valueCodec) {
            // Like readSequence, the map comes already built and none of the supplied callbacks
            // run.
            return (MAP) readNextValue();
        }
    }

}
