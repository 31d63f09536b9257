/*
 * Holds the header of a replication file: the last LNID, a UUID, the last change time and the
 * version of the data stream. It is written and read through the beamable machinery. BEAM_INFO
 * records that versionOfDataStream was added to the signature and supplies VERSION_0 when reading
 * data that lacks it. $write and the reader constructor handle the four fields in the same order.
 * Instances do not change after construction and are compared by all four fields.
 */
package com.calnolio.objectbase._internal;

import com.calnolio.base.misc.Uuid;
import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.FacelessBeamableValue;
import com.calnolio.base.scotty.Legacy;
import com.calnolio.base.scotty.SafeConstructor;
import com.calnolio.base.scotty.Since;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;
import com.calnolio.base.scotty.underthehood.ValueReader;
import com.calnolio.base.scotty.underthehood.ValueWriter;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.base.superjava.GeneratedBySuperJava;

import java.io.IOException;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * Header at the beginning of a replication file.
 */
@EnhancedBySuperJava
public final class ReplicationHeader extends FacelessBeamableValue {


    public static final int VERSION_0 = 0;
    static final int VERSION_1 = 1;


    /**
     * The BeamInfo defining the current signature of a ReplicationHeader.
     * Data written without versionOfDataStream is read as {@link #VERSION_0}.
     */
    public static final BeamInfo<ReplicationHeader> BEAM_INFO =
            BeamInfo.of(ReplicationHeader.class, 0x30b, 0xbf2)
                    .added("versionOfDataStream", new Legacy.FieldLegacy() {
                        // Gives 0 as the version for data written before versionOfDataStream
                        // existed, so older files read as VERSION_0.
                        @Override
                        public Object supplyValue(Legacy.FieldValuesAccess access) {
                            return VERSION_0;
                        }
                    }
                    )
                    .build()
            ;

    /**
     * Builds a header in code and stores each argument as given; uuid is expected to be non-null.
     */
    @SafeConstructor
    public ReplicationHeader(int lastLNID, @NotNull Uuid uuid, long lastChangeTime, int versionOfDataStream) {
        this.lastLNID = lastLNID;
        this.uuid = uuid;
        this.lastChangeTime = lastChangeTime;
        this.versionOfDataStream = versionOfDataStream;
    }

    @NotNull
    final Uuid uuid;

    final int lastLNID;
    final long lastChangeTime;
    @Since(1)
    final int versionOfDataStream;

    @GeneratedBySuperJava
    public BeamId beamId() {
        return BEAM_INFO.beamId();
    }

    /**
     * Fields are read in the order $write writes them. In a stream without versionOfDataStream the
     * reader supplies the legacy value VERSION_0.
     */
    @GeneratedBySuperJava
    protected ReplicationHeader(BeamableObjectReader reader) throws IOException {
        super(reader);
        // Reading starts at the first field, lastLNID. The reads that follow must keep $write's
        // order (int, UUID particle, long, int), or the values would be read as the wrong fields.
        ValueReader valueReader = reader.position("lastLNID");
        lastLNID = valueReader.readInt();
        uuid = valueReader.readBeamableParticle(Uuid.BEAM_INFO);
        lastChangeTime = valueReader.readLong();
        versionOfDataStream = valueReader.readInt();
        // Runs only after all four final fields are set, so the check against BEAM_INFO sees a
        // fully built header.
        reader.validate(this, BEAM_INFO);
    }

    @GeneratedBySuperJava
    protected static void $write(ReplicationHeader header, ValueWriter writer) throws IOException {
        // Always writes versionOfDataStream, so newly written data never needs the legacy value.
        writer.writeInt(header.lastLNID)
                .writeBeamableParticle(header.uuid)
                .writeLong(header.lastChangeTime)
                .writeInt(header.versionOfDataStream);
    }

    @Override
    @GeneratedBySuperJava
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Compares the exact class rather than using instanceof; the class is final, so only other
        // ReplicationHeader instances can match.
        if (o != null && getClass() == o.getClass()) {
            ReplicationHeader header = (ReplicationHeader) o;
            return lastLNID == header.lastLNID && lastChangeTime == header.lastChangeTime
                    && versionOfDataStream == header.versionOfDataStream && Objects.equals(uuid, header.uuid);
        }
        return false;
    }

    @Override
    @GeneratedBySuperJava
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal headers get equal hashes.
        return Objects.hash(uuid, lastLNID, lastChangeTime, versionOfDataStream);
    }
}
