/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection._impl;

import com.calnolio.base.collection.solo.BBoolean;
import com.calnolio.base.collection.solo.BDouble;
import com.calnolio.base.collection.solo.BInt;
import com.calnolio.base.collection.solo.BLong;
import com.calnolio.base.collection.solo.BObject;
import com.calnolio.base.collection.solo.RBoolean;
import com.calnolio.base.collection.solo.RDouble;
import com.calnolio.base.collection.solo.RInt;
import com.calnolio.base.collection.solo.RLong;
import com.calnolio.base.collection.solo.RObject;
import com.calnolio.base.collection.solo.RSolo;
import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;
import com.calnolio.base.scotty.underthehood.GenericReader;
import com.calnolio.base.scotty.underthehood.GenericWriter;
import com.calnolio.base.scotty.underthehood.ValueWriter;
import com.calnolio.base.scotty.underthehood.objectbase.Objectbase;
import com.calnolio.base.scotty.underthehood.objectbase.ObjectbasedBindingManager;
import com.calnolio.base.scotty.underthehood.objectbase.ObjectbasedSolo;
import com.calnolio.base.scotty.underthehood.objectbase.SoloChangeManager;
import com.calnolio.base.scotty.underthehood.objectbase.Txn;

import java.io.IOException;

import org.jetbrains.annotations.Nullable;

/**
 * Base of the mutable solos: the raw value and binding manager, routed like the collections. A
 * solo bound to a target shows the target's value.
 */
public abstract class SoloImpl<A, B> extends MutableBase<SoloChangeManager<?, ?>> implements ObjectbasedSolo<A, B> {
    private final Class<?> targetType;
    private volatile Object value;
    private volatile @Nullable ObjectbasedBindingManager<?, ?> bindingManager;

    SoloImpl(Class<?> targetType, Object value) {
        this.targetType = targetType;
        this.value = Support.checked(value);
    }

    @Override
    SoloChangeManager<?, ?> changeManager(Objectbase objectbase) {
        return objectbase.soloChangeManager();
    }

    /** The value visible to the current transaction: the target's while bound, else its own. */
    final Object value() {
        Txn t = txn();
        ObjectbasedBindingManager<?, ?> bm = t == null ? bindingManager : cm(t).bindingManager(this, t);
        if (bm instanceof Binding binding && binding.bound) {
            return valueOf(binding.target);
        }
        return t == null ? value : cm(t).get(this, t);
    }

    /** The value of a binding target: an RInt, RLong, RDouble, RBoolean or RObject. */
    private static Object valueOf(RSolo<?> target) {
        if (target instanceof RInt i) {
            return i.get();
        } else if (target instanceof RLong l) {
            return l.get();
        } else if (target instanceof RDouble d) {
            return d.get();
        } else if (target instanceof RBoolean b) {
            return b.get();
        }
        return ((RObject<?>) target).get();
    }

    /** Its own value (bound or not), as visible to the current transaction. */
    final Object ownValue() {
        Txn t = txn();
        return t == null ? value : cm(t).get(this, t);
    }

    @Override
    public final Object _get() {
        return value;
    }

    @Override
    public final void _set(Object value) {
        this.value = Support.checked(value);
    }

    @Override
    public final @Nullable ObjectbasedBindingManager<?, ?> _bindingManager() {
        return bindingManager;
    }

    @Override
    public final void _bindingManager(@Nullable ObjectbasedBindingManager<?, ?> bindingManager) {
        this.bindingManager = bindingManager;
    }

    @Override
    public final ObjectbasedBindingManager<?, ?> _createBindingManager(RSolo<?> target) {
        if (!targetType.isInstance(target) || target == this) {
            throw new IllegalArgumentException("cannot bind to " + target);
        }
        return new Binding(target);
    }

    @Override
    public final String toString() {
        return String.valueOf(value());
    }

    /** The binding of a solo to its target. */
    static final class Binding implements ObjectbasedBindingManager<RSolo<?>, Object> {
        private final RSolo<?> target;
        private volatile boolean bound = true;

        Binding(RSolo<?> target) {
            this.target = target;
        }

        @Override
        public RSolo<?> _binding() {
            return target;
        }

        @Override
        public void _unbind() {
            bound = false;
        }
    }

    /** The mutable int holder. */
    static final class BIntImpl extends SoloImpl<Integer, RInt> implements BInt {
        BIntImpl(BeamableObjectReader reader) throws IOException {
            super(RInt.class, reader.position("value").readInt());
            reader.validate(this, BInt.BEAM_INFO);
        }

        static void $write(BIntImpl solo, ValueWriter writer) throws IOException {
            writer.writeInt((Integer) solo.ownValue());
        }

        @Override
        public BeamId beamId() {
            return BInt.BEAM_INFO.beamId();
        }

        @Override
        public int get() {
            return (Integer) value();
        }
    }

    /** The mutable long holder. */
    static final class BLongImpl extends SoloImpl<Long, RLong> implements BLong {
        BLongImpl(BeamableObjectReader reader) throws IOException {
            super(RLong.class, reader.position("value").readLong());
            reader.validate(this, BLong.BEAM_INFO);
        }

        static void $write(BLongImpl solo, ValueWriter writer) throws IOException {
            writer.writeLong((Long) solo.ownValue());
        }

        @Override
        public BeamId beamId() {
            return BLong.BEAM_INFO.beamId();
        }

        @Override
        public long get() {
            return (Long) value();
        }
    }

    /** The mutable double holder. */
    static final class BDoubleImpl extends SoloImpl<Double, RDouble> implements BDouble {
        BDoubleImpl(BeamableObjectReader reader) throws IOException {
            super(RDouble.class, reader.position("value").readDouble());
            reader.validate(this, BDouble.BEAM_INFO);
        }

        static void $write(BDoubleImpl solo, ValueWriter writer) throws IOException {
            writer.writeDouble((Double) solo.ownValue());
        }

        @Override
        public BeamId beamId() {
            return BDouble.BEAM_INFO.beamId();
        }

        @Override
        public double get() {
            return (Double) value();
        }
    }

    /** The mutable boolean holder. */
    static final class BBooleanImpl extends SoloImpl<Boolean, RBoolean> implements BBoolean {
        BBooleanImpl(BeamableObjectReader reader) throws IOException {
            super(RBoolean.class, reader.position("value").readBoolean());
            reader.validate(this, BBoolean.BEAM_INFO);
        }

        static void $write(BBooleanImpl solo, ValueWriter writer) throws IOException {
            writer.writeBoolean((Boolean) solo.ownValue());
        }

        @Override
        public BeamId beamId() {
            return BBoolean.BEAM_INFO.beamId();
        }

        @Override
        public boolean get() {
            return (Boolean) value();
        }
    }

    /** The mutable holder of a non-null object. */
    static final class BObjectImpl<T> extends SoloImpl<T, RObject<?>> implements BObject<T> {
        BObjectImpl(BeamableObjectReader reader, GenericReader<?>[] readers) throws IOException {
            super(RObject.class, Support.read(reader.position("value"), readers, 0));
            reader.validate(this, BObject.BEAM_INFO);
        }

        static void $write(BObjectImpl<?> solo, ValueWriter writer, GenericWriter<?>[] writers) throws IOException {
            Support.write(writer, writers, 0, solo.ownValue());
        }

        @Override
        public BeamId beamId() {
            return BObject.BEAM_INFO.beamId();
        }

        @Override
        @SuppressWarnings("unchecked")
        public T get() {
            return (T) value();
        }
    }
}
