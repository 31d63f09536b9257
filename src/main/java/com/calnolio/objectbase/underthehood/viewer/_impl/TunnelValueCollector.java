package com.calnolio.objectbase.underthehood.viewer._impl;

import com.calnolio.base.collection.list.IBooleanList;
import com.calnolio.base.collection.list.IByteList;
import com.calnolio.base.collection.list.IDoubleList;
import com.calnolio.base.collection.list.IIntList;
import com.calnolio.base.collection.list.ILongList;
import com.calnolio.base.collection.list.WBooleanList;
import com.calnolio.base.collection.list.WByteList;
import com.calnolio.base.collection.list.WDoubleList;
import com.calnolio.base.collection.list.WIntList;
import com.calnolio.base.collection.list.WList;
import com.calnolio.base.collection.list.WLongList;
import com.calnolio.base.collection.map.WLinkedMap;
import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.Beamable;
import com.calnolio.base.scotty.MaterializerReferenceHandler;
import com.calnolio.base.scotty.tool.TunnelAnalyzer;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.objectbase.underthehood.viewer.ExternalClassInformation;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Collects the top-level values of a tunnel walked by a {@link TunnelAnalyzer}, in order. Objects
 * become {@link BeamableObjectWrapperImpl}s with a synthetic "$oid" field (Integer, 0 for values
 * without identity) before their stored fields; collection wrappers are replaced by their "value"
 * (sequences as WList, maps as WLinkedMap), primitive lists keep their wrapper with an I*List
 * value, and nulls are stored as the wrapper's null placeholder. References are resolved against
 * the objects read so far, then through the reference handler, which also learns every object
 * read under a positive oid once its top-level value is complete.
 */
@EnhancedBySuperJava
final class TunnelValueCollector implements TunnelAnalyzer.Visitor {

    private static final Set<BeamId> primitiveListTypes = Set.of(
            IByteList.BEAM_INFO.beamId(), WByteList.BEAM_INFO.beamId(),
            IIntList.BEAM_INFO.beamId(), WIntList.BEAM_INFO.beamId(),
            ILongList.BEAM_INFO.beamId(), WLongList.BEAM_INFO.beamId(),
            IDoubleList.BEAM_INFO.beamId(), WDoubleList.BEAM_INFO.beamId(),
            IBooleanList.BEAM_INFO.beamId(), WBooleanList.BEAM_INFO.beamId());

    private final @Nullable String className;
    private final @Nullable MaterializerReferenceHandler referenceHandler;
    private final @Nullable ExternalClassInformation schema;
    private final WList<Object> values = WList.of();

    private final Deque<Frame> frames = new ArrayDeque<>();
    private final Map<Integer, Object> objectsByOid = new HashMap<>();
    /** Oids of the objects still being read; a reference to one of them is a cycle. */
    private final Set<Integer> oidsInProgress = new HashSet<>();
    /** Where a cyclic reference was stored, to be replaced once its object is complete. */
    private final Map<Integer, List<Consumer<Object>>> fixups = new HashMap<>();
    /** Objects read under a positive oid, handed to the reference handler after their top-level value. */
    private final Map<Integer, Object> toInject = new LinkedHashMap<>();

    TunnelValueCollector(@Nullable String className, @Nullable MaterializerReferenceHandler referenceHandler,
                         @Nullable ExternalClassInformation schema) {
        this.className = className;
        this.referenceHandler = referenceHandler;
        this.schema = schema;
    }

    @NotNull WList<Object> collectedValues() {
        return values;
    }

    @Override
    public void value(Object value) {
        deliver(value);
    }

    @Override
    public void reference(int oid) {
        Object object = objectsByOid.get(oid);
        if (object != null) {
            deliver(object);
        } else if (oidsInProgress.contains(oid)) {
            deliver(new Unresolved(oid));
        } else if (referenceHandler != null) {
            try {
                deliver(referenceHandler.get(oid));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        } else {
            throw new IllegalStateException("reference to unknown object " + oid);
        }
    }

    @Override
    public void startObject(BeamId beamId, String className, int oid) {
        Frame frame = new Frame();
        frame.beamId = beamId;
        frame.className = className;
        frame.oid = oid;
        frame.fields = WLinkedMap.of();
        frame.fields.force("$oid", oid);
        frames.push(frame);
        if (oid != 0) {
            oidsInProgress.add(oid);
        }
    }

    @Override
    public void field(String name) {
        frames.element().fieldName = name;
    }

    @Override
    public void endObject() {
        Frame frame = frames.pop();
        if (primitiveListTypes.contains(frame.beamId) && frame.fields.containsKey("value")) {
            frame.fields.force("value", toPrimitiveList(frame.fields.get("value")));
        }
        String name = frames.isEmpty() && className != null ? className : frame.className;
        frame.wrapper = new BeamableObjectWrapperImpl(frame.fields, name, frame.beamId, schema);
        Object object = BeamableObjectWrapperImpl.unwrapValue(frame.wrapper);
        int oid = frame.oid;
        if (oid != 0) {
            oidsInProgress.remove(oid);
            objectsByOid.put(oid, object);
            List<Consumer<Object>> pending = fixups.remove(oid);
            if (pending != null) {
                pending.forEach(fixup -> fixup.accept(object));
            }
            if (oid > 0 && referenceHandler != null && object instanceof Beamable) {
                toInject.put(oid, object);
            }
        }
        deliver(object);
    }

    @Override
    public void startSequence(int size) {
        Frame frame = new Frame();
        frame.list = WList.of();
        frames.push(frame);
    }

    @Override
    public void endSequence() {
        deliver(frames.pop().list);
    }

    @Override
    public void startMap(int size) {
        Frame frame = new Frame();
        frame.map = WLinkedMap.of();
        frames.push(frame);
    }

    @Override
    public void endMap() {
        deliver(frames.pop().map);
    }

    /** Stores a complete value in the enclosing object, sequence or map, or as a top-level value. */
    private void deliver(@Nullable Object value) {
        Object stored = BeamableObjectWrapperImpl.nullToPlaceholder(value);
        Frame frame = frames.peek();
        if (frame == null) {
            values.inject(stored);
            injectCompletedObjects();
            return;
        }
        Consumer<Object> slot;
        if (frame.fields != null) {
            String fieldName = frame.fieldName;
            if (fieldName == null) {
                throw new IllegalStateException("value without field in " + frame.className);
            }
            frame.fieldName = null;
            frame.fields.force(fieldName, stored);
            slot = object -> frame.setField(fieldName, object);
        } else if (frame.list != null) {
            int index = frame.list.size();
            frame.list.inject(stored);
            slot = object -> frame.list.replaceAt(index, object);
        } else if (!frame.hasKey) {
            // the key waits for its value; a key that refers back to an object being read is not fixed up
            frame.key = stored;
            frame.hasKey = true;
            return;
        } else {
            Object key = frame.key;
            frame.hasKey = false;
            frame.map.force(key, stored);
            slot = object -> frame.map.force(key, object);
        }
        if (value instanceof Unresolved) {
            fixups.computeIfAbsent(((Unresolved) value).oid, oid -> new ArrayList<>()).add(slot);
        }
    }

    /** Cycles are closed within a top-level value, so its objects are complete when it is. */
    private void injectCompletedObjects() {
        if (referenceHandler == null || toInject.isEmpty()) {
            return;
        }
        try {
            for (Map.Entry<Integer, Object> entry : toInject.entrySet()) {
                referenceHandler.injectBeamable((Beamable) entry.getValue(), entry.getKey());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            toInject.clear();
        }
    }

    private static Object toPrimitiveList(Object value) {
        if (value instanceof byte[]) {
            return IByteList.of((byte[]) value);
        } else if (value instanceof int[]) {
            return IIntList.of((int[]) value);
        } else if (value instanceof long[]) {
            return ILongList.of((long[]) value);
        } else if (value instanceof double[]) {
            return IDoubleList.of((double[]) value);
        } else if (value instanceof boolean[]) {
            return IBooleanList.of((boolean[]) value);
        }
        return value;
    }

    /** An object, sequence or map being read; exactly one of fields, list and map is set. */
    private static final class Frame {
        BeamId beamId;
        String className;
        int oid;
        WLinkedMap<String, Object> fields;
        @Nullable String fieldName;
        @Nullable BeamableObjectWrapperImpl wrapper;
        WList<Object> list;
        WLinkedMap<Object, Object> map;
        Object key;
        boolean hasKey;

        void setField(String name, Object object) {
            if (wrapper == null) {
                fields.force(name, object);
            } else {
                wrapper.setFieldData(wrapper.fields().indexOf(name), object);
            }
        }
    }

    /** Stands for an object referenced while it is still being read. */
    private static final class Unresolved {
        final int oid;

        Unresolved(int oid) {
            this.oid = oid;
        }
    }
}
