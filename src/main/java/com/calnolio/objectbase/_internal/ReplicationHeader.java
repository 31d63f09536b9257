package com.calnolio.objectbase._internal;

import com.calnolio.base.misc.Uuid;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.FacelessBeamableValue;
import com.calnolio.base.scotty.Legacy;
import com.calnolio.base.scotty.SafeConstructor;
import com.calnolio.base.scotty.Since;
import com.calnolio.base.superjava.EnhancedBySuperJava;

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
                        // Supplies VERSION_0 when the data read lacks the field, so older streams
                        // still load.
                        @Override
                        public Object supplyValue(Legacy.FieldValuesAccess access) {
                            return VERSION_0;
                        }
                    }
                    )
                    .build()
            ;

    /**
     * There are no argument checks; versionOfDataStream is taken as given, whatever its value.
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
}
