/* Stand-in for the maker's com.calnolio.base scotty API (see README): only what the objectbase calls. */
package com.calnolio.base.scotty;

import com.calnolio.base.io.sugar.IoIntConsumer;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Decides, for each identity-bearing beamable a transporter meets (objectbased objects, enums),
 * whether it is written in full under an oid or only as a reference to one.
 */
public abstract class TransporterReferenceHandler {
    private final Set<Integer> presentedOids = ConcurrentHashMap.newKeySet();

    /** @param firstFreeOid the first oid that the handler's owner does not reserve (nothing here needs it) */
    protected TransporterReferenceHandler(int firstFreeOid) {
    }

    /**
     * Returns the oid to write the beamable in full under, or 0 after handing the oid of a reference
     * to oidWriter (exactly once).
     */
    public abstract int presentBeamable(IoIntConsumer oidWriter, Beamable beamable) throws IOException;

    /**
     * In full the first time this handler meets oid, as a reference (through oidWriter) afterwards.
     */
    protected final int handleReference(IoIntConsumer oidWriter, Beamable beamable, int oid) throws IOException {
        if (oid == 0) {
            throw new IllegalArgumentException("no oid for " + beamable.getClass().getName());
        }
        if (presentedOids.add(oid)) {
            return oid;
        }
        oidWriter.accept(oid);
        return 0;
    }
}
