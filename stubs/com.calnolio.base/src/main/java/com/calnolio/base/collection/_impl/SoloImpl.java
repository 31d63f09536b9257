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
import com.calnolio.base.scotty.underthehood.objectbase.ChangeManager;
import com.calnolio.base.scotty.underthehood.objectbase.Objectbase;
import com.calnolio.base.scotty.underthehood.objectbase.ObjectbasedBindingManager;
import com.calnolio.base.scotty.underthehood.objectbase.ObjectbasedSolo;
import com.calnolio.base.scotty.underthehood.objectbase.SoloChangeManager;
import com.calnolio.base.scotty.underthehood.objectbase.Txn;

import java.io.IOException;

import org.jetbrains.annotations.Nullable;

/**
 * Base of the mutable solos: the raw value and binding manager, routed like the collections. A
 * solo bound to a target shows the target's value and refuses set.
 */
public abstract class SoloImpl<A, B> extends MutableBase<SoloChangeManager<?, ?>> implements ObjectbasedSolo<A, B> {
    private final Class<?> targetType;
    private volatile Object value;
    private volatile @Nullable ObjectbasedBindingManager<?, ?> bindingManager;

    SoloImpl(Class<?> targetType, Object value) {
        this.targetType = targetType;
        this.value = Support.checked(value);
    }

    /** The value the bound target shows. */
    abstract Object valueOf(RSolo<?> target);

    @Override
    ChangeManager<?> changeManager(Objectbase objectbase) {
        return objectbase.soloChangeManager();
    }

    private static SoloChangeManager<?, ?> cm(Txn txn) {
        return txn.objectbase().soloChangeManager();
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

    /** Its own value (bound or not), as visible to the current transaction. */
    final Object ownValue() {
        Txn t = txn();
        return t == null ? value : cm(t).get(this, t);
    }

    final void put(Object newValue) {
        Support.checked(newValue);
        run(t -> {
            checkUnbound(cm(t).bindingManager(this, t));
            cm(t).set(this, newValue, t);
        }, () -> {
            checkUnbound(bindingManager);
            value = newValue;
        }, "set", newValue);
    }

    private static void checkUnbound(@Nullable ObjectbasedBindingManager<?, ?> bm) {
        if (bm instanceof Binding binding && binding.bound) {
            throw new IllegalStateException("a bound solo cannot be set");
        }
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
    public static final class BIntImpl extends SoloImpl<Integer, RInt> implements BInt {
        public BIntImpl(int value) {
            super(RInt.class, value);
        }

        BIntImpl(BeamableObjectReader reader) throws IOException {
            this(reader.position("value").readInt());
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
        Object valueOf(RSolo<?> target) {
            return ((RInt) target).get();
        }

        @Override
        public int get() {
            return (Integer) value();
        }

        @Override
        public void set(int value) {
            put(value);
        }
    }

    /** The mutable long holder. */
    public static final class BLongImpl extends SoloImpl<Long, RLong> implements BLong {
        public BLongImpl(long value) {
            super(RLong.class, value);
        }

        BLongImpl(BeamableObjectReader reader) throws IOException {
            this(reader.position("value").readLong());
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
        Object valueOf(RSolo<?> target) {
            return ((RLong) target).get();
        }

        @Override
        public long get() {
            return (Long) value();
        }

        @Override
        public void set(long value) {
            put(value);
        }
    }

    /** The mutable double holder. */
    public static final class BDoubleImpl extends SoloImpl<Double, RDouble> implements BDouble {
        public BDoubleImpl(double value) {
            super(RDouble.class, value);
        }

        BDoubleImpl(BeamableObjectReader reader) throws IOException {
            this(reader.position("value").readDouble());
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
        Object valueOf(RSolo<?> target) {
            return ((RDouble) target).get();
        }

        @Override
        public double get() {
            return (Double) value();
        }

        @Override
        public void set(double value) {
            put(value);
        }
    }

    /** The mutable boolean holder. */
    public static final class BBooleanImpl extends SoloImpl<Boolean, RBoolean> implements BBoolean {
        public BBooleanImpl(boolean value) {
            super(RBoolean.class, value);
        }

        BBooleanImpl(BeamableObjectReader reader) throws IOException {
            this(reader.position("value").readBoolean());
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
        Object valueOf(RSolo<?> target) {
            return ((RBoolean) target).get();
        }

        @Override
        public boolean get() {
            return (Boolean) value();
        }

        @Override
        public void set(boolean value) {
            put(value);
        }
    }

    /** The mutable holder of a non-null object. */
    public static final class BObjectImpl<T> extends SoloImpl<T, RObject<?>> implements BObject<T> {
        public BObjectImpl(T value) {
            super(RObject.class, value);
        }

        BObjectImpl(BeamableObjectReader reader, GenericReader<?>[] readers) throws IOException {
            this(Support.<T>read(reader.position("value"), readers, 0));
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
        Object valueOf(RSolo<?> target) {
            return ((RObject<?>) target).get();
        }

        @Override
        @SuppressWarnings("unchecked")
        public T get() {
            return (T) value();
        }

        @Override
        public void set(T value) {
            put(value);
        }
    }
}
