/*
 * Immutable snapshot of a transaction's name, identifier, start and scheduling times, and type,
 * taken from an AbstractTxn and made serializable through the beam framework. The public
 * constructor turns the transaction's millisecond instants into LocalDateTimeInMillis values. The
 * protected reader constructor and $write restore and emit the same five fields in one fixed
 * order, which the registration in _ScottysAgent also lists. equals and hashCode cover all five
 * fields.
 */
package com.calnolio.objectbase;

import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.BeamableEnum;
import com.calnolio.base.scotty.FacelessBeamableValue;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;
import com.calnolio.base.scotty.underthehood.ValueReader;
import com.calnolio.base.scotty.underthehood.ValueWriter;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.base.superjava.GeneratedBySuperJava;
import com.calnolio.base.time.InstantInMillis;
import com.calnolio.base.time.LocalDateTimeInMillis;
import com.calnolio.objectbase.txn._internal.AbstractTxn;

import java.io.IOException;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@EnhancedBySuperJava
public final class TransactionDetails extends FacelessBeamableValue {

    public static final BeamInfo<TransactionDetails> BEAM_INFO = BeamInfo.of(TransactionDetails.class, 0x30B, 0x111A);

    public final @NotNull String name;

    public final long identifier;

    public final @Nullable LocalDateTimeInMillis startTime;

    public final @NotNull LocalDateTimeInMillis schedulingTime;

    public final @NotNull TransactionType type;

    @EnhancedBySuperJava
    public TransactionDetails(@NotNull AbstractTxn<?> txn) {
        this.name = txn.getName();
        this.identifier = txn.identifier();
        // A start time of 0 is stored as null. toString then drops the startTime part, e.g.
        // TransactionDetails{name='t', identifier=7, schedulingTime=..., type=READ}.
        long startTime = txn.getStartTime();
        this.startTime = startTime != 0 ? InstantInMillis.of(startTime).toLocalDateTimeInMillis() : null;
        this.schedulingTime = InstantInMillis.of(txn.getSchedulingTime()).toLocalDateTimeInMillis();
        this.type = txn.type();

        // Runs only after every final field is assigned, so the whole object is checked against
        // its BEAM_INFO.
        BEAM_INFO.validate(this);
    }

    @Override
    public String toString() {
        return "TransactionDetails{name='" + name + "', identifier=" + identifier
                + (startTime != null ? ", startTime=" + startTime : "") + ", schedulingTime=" + schedulingTime
                + ", type=" + type + "}";
    }

    @GeneratedBySuperJava
    public BeamId beamId() {
        return BEAM_INFO.beamId();
    }

    @GeneratedBySuperJava
    protected TransactionDetails(BeamableObjectReader reader) throws IOException {
        super(reader);
        ValueReader valueReader = reader.position("name");
        name = valueReader.readString();
        identifier = valueReader.readLong();
        startTime = valueReader.readNullable(nullableReader -> nullableReader.readBeamableParticle(LocalDateTimeInMillis.BEAM_INFO));
        schedulingTime = valueReader.readBeamableParticle(LocalDateTimeInMillis.BEAM_INFO);
        type = valueReader.readBeamable(TransactionType.class);
        reader.validate(this, BEAM_INFO);
    }

    @GeneratedBySuperJava
    protected static void $write(TransactionDetails details, ValueWriter writer) throws IOException {
        writer.writeString(details.name).writeLong(details.identifier).writeBeamableParticle(details.startTime)
                .writeBeamableParticle(details.schedulingTime).writeBeamable(details.type);
    }

    @Override
    @GeneratedBySuperJava
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Compares exact classes. Since TransactionDetails is final, this gives the same result as
        // an instanceof test.
        if (o != null && getClass() == o.getClass()) {
            TransactionDetails details = (TransactionDetails) o;
            return Objects.equals(name, details.name) && identifier == details.identifier
                    && Objects.equals(startTime, details.startTime)
                    && Objects.equals(schedulingTime, details.schedulingTime) && Objects.equals(type, details.type);
        }
        return false;
    }

    @Override
    @GeneratedBySuperJava
    public int hashCode() {
        return Objects.hash(name, identifier, startTime, schedulingTime, type);
    }

    @EnhancedBySuperJava
    public enum TransactionType implements BeamableEnum {

        READ, WRITE, CHANNEL_READ, CHANNEL_WRITE;

        /**
         * Shares class id 0x30B with TransactionDetails and takes the next member id, 0x111B.
         */
        public static final BeamInfo<TransactionType> BEAM_INFO = BeamInfo.ofEnum(TransactionType.class, 0x30B, 0x111B);

        @GeneratedBySuperJava
        public BeamId beamId() {
            return BEAM_INFO.beamId();
        }

    }

}
