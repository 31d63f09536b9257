/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection._impl;

import com.calnolio.base.collection.solo.IBoolean;
import com.calnolio.base.collection.solo.IDouble;
import com.calnolio.base.collection.solo.IInt;
import com.calnolio.base.collection.solo.ILong;
import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;
import com.calnolio.base.scotty.underthehood.ValueWriter;

import java.io.IOException;

/**
 * The immutable solos, compared by value (boxed V); the zero (and boolean) constants are the fixed
 * singletons.
 */
public abstract class ISoloImpl<V> extends Base {
    final V value;

    ISoloImpl(V value) {
        this.value = value;
    }

    @Override
    public final boolean equals(Object o) {
        return this == o || o != null && o.getClass() == getClass() && value.equals(((ISoloImpl<?>) o).value);
    }

    @Override
    public final int hashCode() {
        return value.hashCode();
    }

    @Override
    public final String toString() {
        return String.valueOf(value);
    }

    /** The immutable int holder. */
    public static final class IIntImpl extends ISoloImpl<Integer> implements IInt {
        public static final IIntImpl ZERO = new IIntImpl(0);

        private IIntImpl(int value) {
            super(value);
        }

        public static IIntImpl of(int value) {
            return value == 0 ? ZERO : new IIntImpl(value);
        }

        static IIntImpl read(BeamableObjectReader reader) throws IOException {
            IIntImpl solo = of(reader.position("value").readInt());
            reader.validate(solo, IInt.BEAM_INFO);
            return solo;
        }

        static void $write(IIntImpl solo, ValueWriter writer) throws IOException {
            writer.writeInt(solo.value);
        }

        @Override
        public BeamId beamId() {
            return IInt.BEAM_INFO.beamId();
        }

        @Override
        public int get() {
            return value;
        }
    }

    /** The immutable long holder. */
    public static final class ILongImpl extends ISoloImpl<Long> implements ILong {
        public static final ILongImpl ZERO = new ILongImpl(0);

        private ILongImpl(long value) {
            super(value);
        }

        public static ILongImpl of(long value) {
            return value == 0 ? ZERO : new ILongImpl(value);
        }

        static ILongImpl read(BeamableObjectReader reader) throws IOException {
            ILongImpl solo = of(reader.position("value").readLong());
            reader.validate(solo, ILong.BEAM_INFO);
            return solo;
        }

        static void $write(ILongImpl solo, ValueWriter writer) throws IOException {
            writer.writeLong(solo.value);
        }

        @Override
        public BeamId beamId() {
            return ILong.BEAM_INFO.beamId();
        }

        @Override
        public long get() {
            return value;
        }
    }

    /** The immutable double holder. */
    public static final class IDoubleImpl extends ISoloImpl<Double> implements IDouble {
        public static final IDoubleImpl ZERO = new IDoubleImpl(0);

        private IDoubleImpl(double value) {
            super(value);
        }

        static IDoubleImpl of(double value) {
            return Double.compare(value, 0.0) == 0 ? ZERO : new IDoubleImpl(value);
        }

        static IDoubleImpl read(BeamableObjectReader reader) throws IOException {
            IDoubleImpl solo = of(reader.position("value").readDouble());
            reader.validate(solo, IDouble.BEAM_INFO);
            return solo;
        }

        static void $write(IDoubleImpl solo, ValueWriter writer) throws IOException {
            writer.writeDouble(solo.value);
        }

        @Override
        public BeamId beamId() {
            return IDouble.BEAM_INFO.beamId();
        }

        @Override
        public double get() {
            return value;
        }
    }

    /** The immutable boolean holder; only TRUE and FALSE exist. */
    public static final class IBooleanImpl extends ISoloImpl<Boolean> implements IBoolean {
        public static final IBooleanImpl TRUE = new IBooleanImpl(true);
        public static final IBooleanImpl FALSE = new IBooleanImpl(false);

        private IBooleanImpl(boolean value) {
            super(value);
        }

        static IBooleanImpl read(BeamableObjectReader reader) throws IOException {
            IBooleanImpl solo = reader.position("value").readBoolean() ? TRUE : FALSE;
            reader.validate(solo, IBoolean.BEAM_INFO);
            return solo;
        }

        static void $write(IBooleanImpl solo, ValueWriter writer) throws IOException {
            writer.writeBoolean(solo.value);
        }

        @Override
        public BeamId beamId() {
            return IBoolean.BEAM_INFO.beamId();
        }

        @Override
        public boolean get() {
            return value;
        }
    }
}
