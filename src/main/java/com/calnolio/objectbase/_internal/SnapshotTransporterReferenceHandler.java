package com.calnolio.objectbase._internal;

import com.calnolio.base.io.sugar.IoIntConsumer;
import com.calnolio.base.scotty.underthehood.objectbase.ObjectbaseTrojan;
import com.calnolio.base.scotty.underthehood.objectbase.Objectbased;
import com.calnolio.base.scotty.underthehood.objectbase.ObjectbasedSolo;
import com.calnolio.base.sugar.Checks;
import com.calnolio.base.superjava.EnhancedBySuperJava;

import java.io.IOException;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * The reference handler of a {@link SnapshotWriter}'s transporters: each objectbased object is
 * presented in full once under its oid and referenced by that oid afterwards, and every
 * {@link ObjectbasedSolo} presented is recorded with the writer for the binding fixup. One
 * instance serves all entries of a writer, so temporary ids stay unique within the stream.
 */
@EnhancedBySuperJava
final class SnapshotTransporterReferenceHandler extends ObjectbaseTransporterReferenceHandler {

    private final @NotNull SnapshotWriter writer;
    private final Set<Integer> presentedOids = new HashSet<>();
    /**
     * Objects without an oid (e.g. a new immutable list inside a commit event) are presented under
     * temporary ids counted up from here, away from the enum ids the base class counts down from -1.
     */
    private int nextTemporaryOid = Integer.MIN_VALUE + 1;
    private final Map<Objectbased, Integer> temporaryOids = new IdentityHashMap<>();

    SnapshotTransporterReferenceHandler(@NotNull SnapshotWriter writer) {
        this.writer = writer;
    }

    @Override
    protected int presentObjectWithOid(@NotNull IoIntConsumer oidWriter, @NotNull Objectbased object) throws IOException {
        int oid = ObjectbaseTrojan._getOid(object);
        boolean present;
        if (oid == 0) {
            Integer temporaryOid = temporaryOids.get(object);
            present = temporaryOid == null;
            if (present) {
                Checks.checkState(nextTemporaryOid < -1 << 30, "temporary object identifiers exceeded");
                temporaryOid = nextTemporaryOid++;
                temporaryOids.put(object, temporaryOid);
            }
            oid = temporaryOid;
        } else {
            present = presentedOids.add(oid);
            if (present && object instanceof ObjectbasedSolo) {
                writer.addObjectbasedSolo((ObjectbasedSolo<?, ?>) object);
            }
        }
        if (present) {
            return oid;
        }
        oidWriter.accept(oid);
        return 0;
    }

    /**
     * Forgets the objects presented under temporary ids once their entry is written (they are not
     * referenced across entries); the ids keep counting, so they stay unique within the stream.
     */
    void entryWritten() {
        temporaryOids.clear();
    }
}
