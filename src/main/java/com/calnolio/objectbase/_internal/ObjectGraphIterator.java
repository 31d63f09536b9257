/*
 * Walks, inside a read transaction, the persistent objects reachable from a set of roots,
 * returning each node once its outgoing references have been scanned. The constructor seeds a
 * deque with the roots. Each hasNext call pops one node, gets its children from childrenOf (read
 * through the transaction's change managers where the node is objectbase-backed), and pushes each
 * child whose oid is new to the front, so the walk runs depth-first. Objects without an oid are
 * told apart by identity, using negative temporary ids.
 */
package com.calnolio.objectbase._internal;

import com.calnolio.base.collection.iterate.ObjectIterable;
import com.calnolio.base.collection.iterate.ObjectIterator;
import com.calnolio.base.collection.list.IList;
import com.calnolio.base.collection.list.RBooleanList;
import com.calnolio.base.collection.list.RByteList;
import com.calnolio.base.collection.list.RDoubleList;
import com.calnolio.base.collection.list.RIntList;
import com.calnolio.base.collection.list.RLongList;
import com.calnolio.base.collection.map.IMap;
import com.calnolio.base.collection.map.RMap;
import com.calnolio.base.collection.set.ISet;
import com.calnolio.base.collection.solo.RObject;
import com.calnolio.base.collection.solo.ROptional;
import com.calnolio.base.collection.solo.RSolo;
import com.calnolio.base.scotty.BeamableEnum;
import com.calnolio.base.scotty.BeamableObject;
import com.calnolio.base.scotty.BeamableParticle;
import com.calnolio.base.scotty.FacelessBeamableValue;
import com.calnolio.base.scotty.underthehood.objectbase.ObjectbaseTrojan;
import com.calnolio.base.scotty.underthehood.objectbase.Objectbased;
import com.calnolio.base.scotty.underthehood.objectbase.ObjectbasedBeamableObject;
import com.calnolio.base.scotty.underthehood.objectbase.ObjectbasedBindingManager;
import com.calnolio.base.scotty.underthehood.objectbase.ObjectbasedList;
import com.calnolio.base.scotty.underthehood.objectbase.ObjectbasedMap;
import com.calnolio.base.scotty.underthehood.objectbase.ObjectbasedSet;
import com.calnolio.base.scotty.underthehood.objectbase.ObjectbasedSolo;
import com.calnolio.base.scotty.underthehood.objectbase.SoloChangeManager;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.objectbase._changes.DefaultPersistentObjectChangeManager;
import com.calnolio.objectbase.txn.ReadTxn;
import com.calnolio.objectbase.txn._internal.AbstractTxn;
import com.calnolio.objectbase.underthehood.viewer._impl.BeamableObjectWrapperImpl;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@EnhancedBySuperJava
final class ObjectGraphIterator implements Iterator<Object> {

    /**
     * Nodes waiting to be scanned; children are pushed at the front, so the most recently
     * discovered node is returned next.
     */
    private final Deque<Object> pending = new ArrayDeque<>();
    /**
     * The node already scanned and buffered for next(); null means nothing is buffered.
     */
    private Object current;
    private final AbstractTxn<?> txn;
    /**
     * Holds the oids already seen. Roots map to themselves and children map to the node they were
     * last found under, because put overwrites. Only the key set decides whether a child is
     * queued.
     */
    private final Map<Integer, Object> oidToObject = new HashMap<>();
    /**
     * Keyed by identity, so two equal but distinct objects without an oid still get separate
     * temporary ids.
     */
    private final Map<Object, Integer> objectToOid = new IdentityHashMap<>();
    /**
     * Post-decremented, so the first untracked object gets -1 and the next gets -2. It never
     * reaches the zero that hasNext skips.
     */
    private int tempOidCounter = -1;
    private final boolean includeTransient;
    @NotNull
    private final Consumer<Objectbased> unknownObjectHandler;
    /**
     * Highest oid known when the iterator is built; oidOf asserts that no object it sees is above
     * it.
     */
    private final int maxOid;

    ObjectGraphIterator(
            @NotNull ObjectIterable<? extends BeamableObject> roots,
            @NotNull AbstractTxn<?> txn,
            boolean includeTransient,
            @Nullable Consumer<Objectbased> unknownObjectHandler
    ) {
        this.txn = txn;
        assert txn instanceof ReadTxn;
        this.maxOid = txn.objectbase().oidController.value();
        this.includeTransient = includeTransient;
        // By default an object still lacking an oid aborts the walk. A handler that assigns one
        // lets oidOf read the oid again and continue.
        if (unknownObjectHandler == null) {
            unknownObjectHandler = obj -> {
                throw new IllegalStateException("found unknown object: " + obj);
            };
        }
        this.unknownObjectHandler = unknownObjectHandler;
        for (BeamableObject root : roots) {
            // Faceless values are neither returned nor registered, matching the child filter in
            // hasNext.
            if (root instanceof FacelessBeamableValue) {
                continue;
            }
            pending.add(root);
            // Roots are queued without checking the map, so a root listed twice is returned twice.
            // Registering it here stops it being queued again when it is met as a child.
            oidToObject.put(oidOf(root), root);
        }
    }

    @Override
    public boolean hasNext() {
        if (current != null) {
            return true;
        }
        if (pending.isEmpty()) {
            return false;
        }
        // ArrayDeque holds no nulls, so one pass always sets current and the loop body runs once
        // per call.
        while (current == null) {
            Object node = pending.removeFirst();
            for (Iterator<Object> iter = childrenOf(node, txn, includeTransient); iter.hasNext(); ) {
                Object child = iter.next();
                if (ReferenceUtil.isBaseSingleton(child)) {
                    continue;
                }
                if (!ReferenceUtil.isPersistentObject(child)) {
                    continue;
                }
                if (child instanceof FacelessBeamableValue) {
                    continue;
                }
                int oid = oidOf(child);
                // Zero means an Objectbased object that still has no oid after the handler ran; it
                // is skipped rather than tracked.
                if (oid == 0) {
                    continue;
                }
                // A null result marks the first sighting. Example: oid 7 found under A, then under
                // B. The first put returns null and queues the child; the second returns A, does
                // not queue it, and leaves the map pointing at B.
                Object entry = oidToObject.put(oid, node);
                if (entry == null) {
                    // Pushing at the front makes the child the next node scanned, which gives
                    // depth-first order.
                    pending.addFirst(child);
                }
            }
            current = node;
        }
        return true;
    }

    @Override
    public Object next() {
        // hasNext fills current, so next also works without a hasNext call before it.
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        final Object obj = current;
        current = null;
        return obj;
    }

    /**
     * Returns the object's oid; objects without one get a negative temporary id.
     */
    @NotNull
    private Integer oidOf(@NotNull Object obj) {
        // Wrapped objects carry their oid in the "$oid" field data; requireNonNull throws if it is
        // absent.
        if (obj instanceof BeamableObjectWrapperImpl) {
            return (Integer) Objects.requireNonNull(((BeamableObjectWrapperImpl) obj).getFieldData("$oid"));
        }
        if (obj instanceof Objectbased) {
            int oid = ObjectbaseTrojan._getOid(obj);
            if (oid == 0) {
                unknownObjectHandler.accept((Objectbased) obj);
                // Read again because the handler may have assigned an oid to the object.
                oid = ObjectbaseTrojan._getOid(obj);
            }
            assert oid <= maxOid;
            return oid;
        }
        // The same object always gets the same temporary id, since computeIfAbsent runs the
        // counter only on its first lookup.
        return objectToOid.computeIfAbsent(obj, $ -> tempOidCounter--);
    }

    @NotNull
    private static Iterator<Object> childrenOf(
            @NotNull Object obj,
            @NotNull AbstractTxn<?> txn,
            boolean includeTransient
    ) {
        // The first matching branch wins. Objectbase-backed lists, sets and maps are read through
        // the transaction's change managers before the generic IList, ISet and IMap checks.
        if (obj instanceof BeamableObjectWrapperImpl) {
            return ((BeamableObjectWrapperImpl) obj).valueIterator();
        }
        if (obj instanceof ObjectbasedList) {
            //noinspection unchecked
            return txn.objectbase().listChangeManager().iterator((ObjectbasedList<?, Object>) obj, txn);
        }
        if (obj instanceof ObjectbasedBeamableObject && obj instanceof IList) {
            return ((IList<Object>) obj).iterator();
        }
        // Primitive lists, enums and particles hold no object references, so they yield no
        // children.
        if (obj instanceof RIntList ||
                obj instanceof RByteList ||
                obj instanceof RLongList ||
                obj instanceof RDoubleList ||
                obj instanceof RBooleanList ||
                obj instanceof BeamableEnum ||
                obj instanceof BeamableParticle) {
            return IList.of().iterator();
        }
        if (obj instanceof ObjectbasedSet) {
            //noinspection unchecked
            return txn.objectbase().setChangeManager().iterator((ObjectbasedSet<?, Object>) obj, txn);
        }
        if (obj instanceof ObjectbasedBeamableObject && obj instanceof ISet) {
            return ((ISet<Object>) obj).iterator();
        }
        // Key and value of each entry are returned as two separate children. Example: {a=1} yields
        // a, then 1, then hasNext is false.
        if (obj instanceof ObjectbasedMap) {
            ObjectIterator<?> mapIter = txn.objectbase().mapChangeManager().iterator((ObjectbasedMap<?, ?, ?>) obj, txn);
            // yields each entry's key, then its value
            return new Iterator<Object>() {
                private RMap.Entry<?, ?> entry;
                // True while the key of the buffered entry has not yet been returned.
                private boolean hasEntry;

                @Override
                public boolean hasNext() {
                    if (entry == null && mapIter.hasNext()) {
                        entry = (RMap.Entry<?, ?>) mapIter.next();
                        hasEntry = true;
                    }
                    return entry != null;
                }

                @Override
                public Object next() {
                    if (!hasNext()) {
                        throw new NoSuchElementException("wrapped map member iterator failed");
                    }
                    if (hasEntry) {
                        hasEntry = false;
                        return entry.key();
                    }
                    Object val = entry.value();
                    // Clearing the entry makes the next hasNext fetch the following map entry.
                    entry = null;
                    return val;
                }
            };
        }
        if (obj instanceof ObjectbasedBeamableObject && obj instanceof IMap) {
            ObjectIterator<?> mapIter = ((IMap<?, ?>) obj).iterator();
            // yields each entry's key, then its value
            return new Iterator<Object>() {
                private RMap.Entry<?, ?> entry;
                private boolean hasEntry;

                @Override
                public boolean hasNext() {
                    if (entry == null && mapIter.hasNext()) {
                        entry = (RMap.Entry<?, ?>) mapIter.next();
                        hasEntry = true;
                    }
                    return entry != null;
                }

                @Override
                public Object next() {
                    if (!hasNext()) {
                        throw new NoSuchElementException("wrapped map member iterator failed");
                    }
                    if (hasEntry) {
                        hasEntry = false;
                        return entry.key();
                    }
                    Object val = entry.value();
                    entry = null;
                    return val;
                }
            };
        }
        // A solo's children are its current value in this transaction and, when a binding manager
        // exists, the binding object; either can be absent.
        if (obj instanceof ObjectbasedSolo) {
            //noinspection unchecked,rawtypes
            SoloChangeManager<Object, RSolo<?>> soloMgr = (SoloChangeManager) txn.objectbase().soloChangeManager();
            //noinspection rawtypes
            ObjectbasedSolo solo = (ObjectbasedSolo) obj;
            Object val = soloMgr.get(solo, txn);
            //noinspection unchecked,rawtypes
            ObjectbasedBindingManager<RSolo<?>, Object> bindingMgr = (ObjectbasedBindingManager<RSolo<?>, Object>) soloMgr.bindingManager(solo, txn);
            if (val != null && bindingMgr != null) {
                return IList.of(val, bindingMgr._binding()).iterator();
            }
            if (val != null) {
                return IList.of(val).iterator();
            }
            if (bindingMgr != null) {
                return IList.of((Object) bindingMgr._binding()).iterator();
            }
            return IList.of().iterator();
        }
        if (obj instanceof RSolo) {
            // An RObject yields its value even when get() returns null, while an ROptional yields
            // one only when it holds a value.
            if (obj instanceof RObject) {
                return IList.of((Object) (((RObject<?>) obj).get())).iterator();
            }
            if (obj instanceof ROptional) {
                Object val = ((ROptional<?>) obj).getOrNull();
                if (val == null) {
                    return IList.of().iterator();
                }
                return IList.of(val).iterator();
            }
            // Any other solo kind yields no children.
            return IList.of().iterator();
        }
        if (obj instanceof ObjectbasedBeamableObject) {
            //noinspection unchecked,rawtypes
            return new FieldIterator((ObjectbasedBeamableObject) obj, txn, includeTransient);
        }
        // A type none of the branches recognize fails the walk instead of being treated as a leaf.
        throw new IllegalStateException("unknown object: " + obj.getClass());
    }

    /**
     * Yields the value of each field of an objectbase-backed object, in field-index order,
     * skipping transient fields unless includeTransient is set.
     */
    @EnhancedBySuperJava
    @SuppressWarnings("rawtypes")
    private static final class FieldIterator implements Iterator<Object> {

        @NotNull
        private final ObjectbasedBeamableObject object;
        /**
         * Read once at construction; the walk covers indexes 0 up to fieldCount - 1.
         */
        private final int fieldCount;
        private final boolean includeTransient;
        private final AbstractTxn<?> txn;
        private final DefaultPersistentObjectChangeManager changeManager;
        /**
         * A single reusable holder. Because current points at the slot rather than at the value, a
         * null field value still counts as a buffered element.
         */
        private final FieldSlot slot = new FieldSlot();
        private int fieldIndex;
        private FieldSlot current;

        private FieldIterator(
                @NotNull ObjectbasedBeamableObject object,
                @NotNull AbstractTxn<?> txn,
                boolean includeTransient
        ) {
            this.object = object;
            this.fieldCount = object._fieldCount();
            this.includeTransient = includeTransient;
            this.txn = txn;
            this.changeManager = txn.objectbase().beamableChangeManager();
        }

        @Override
        public boolean hasNext() {
            if (current != null) {
                return true;
            }
            while (fieldIndex < fieldCount && current == null) {
                // A skipped transient field advances the index without touching current, so the
                // loop moves on to the next field.
                if (!includeTransient && object._isTransientField(fieldIndex)) {
                    fieldIndex++;
                    continue;
                }
                // Each value is read through the change manager for this transaction rather than
                // straight from the object.
                slot.value = changeManager.get(object, fieldIndex, txn);
                current = slot;
                fieldIndex++;
            }
            return current != null;
        }

        @Override
        public Object next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            // Clearing current before returning lets the next hasNext read the following field
            // into the same slot.
            final FieldSlot slot = current;
            current = null;
            return slot.value;
        }
    }

    /**
     * Mutable box for one field value, so a null value can be told apart from no value being
     * buffered.
     */
    @EnhancedBySuperJava
    private static final class FieldSlot {
        private Object value;
    }

}
