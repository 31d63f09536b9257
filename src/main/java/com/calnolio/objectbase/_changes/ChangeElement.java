/*
 * Holds one owner object's serialized changes as its LNID plus one or more byte buffers, and
 * replays them onto that owner. The constructor splits a HugeBuffer into a first buffer and an
 * optional list of the rest. apply finds the owner through the load context, rewraps the buffers
 * into a HugeBuffer, and runs a materializer whose callback hands the reader to the owner's change
 * manager. The generated reader constructor and $write must handle the fields in the same order,
 * and equals and hashCode cover all three fields.
 */
package com.calnolio.objectbase._changes;

import com.calnolio.base.collection.list.IByteList;
import com.calnolio.base.collection.list.IList;
import com.calnolio.base.collection.list.IListBuilder;
import com.calnolio.base.io.particle.ParticleTunnels;
import com.calnolio.base.io.particle.RParticleTunnel;
import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.Beamable;
import com.calnolio.base.scotty.FacelessBeamableValue;
import com.calnolio.base.scotty.MaterializerReferenceHandler;
import com.calnolio.base.scotty.MaterializerSettings;
import com.calnolio.base.scotty.SafeConstructor;
import com.calnolio.base.scotty.SafeMaterializer;
import com.calnolio.base.scotty.Scotty;
import com.calnolio.base.scotty.Since;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;
import com.calnolio.base.scotty.underthehood.ValueReader;
import com.calnolio.base.scotty.underthehood.ValueWriter;
import com.calnolio.base.scotty.underthehood.objectbase.Objectbased;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.base.superjava.GeneratedBySuperJava;
import com.calnolio.objectbase._internal.AbstractObjectbase;
import com.calnolio.objectbase._internal.MutableChangeManager;
import com.calnolio.objectbase.txn._internal.HugeBuffer;
import com.calnolio.objectbase.txn._internal.WriteTxnImpl;
import com.calnolio.objectbase.underthehood.viewer._impl.ViewerModeSafeMaterializer;

import java.io.IOException;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A beamable holding the serialized changes of an object. The owning object is referenced
 * by its LNID, which is resolved through the {@link DatabaseLoadContext} when the changes
 * are applied.
 */
@EnhancedBySuperJava
public final class ChangeElement extends FacelessBeamableValue {

    /**
     * Declares moreChangeData as an added field whose default is null, which the rest of the class
     * treats as the single-buffer case.
     */
    public static final BeamInfo<ChangeElement> BEAM_INFO = BeamInfo.of(ChangeElement.class, 779, 4374)
            .added("moreChangeData", access -> null)
            .build();

    /** The LNID of the object that owns this change. */
    private final int ownerLnID;

    /** The first buffer of the change data. */
    private final IByteList changeData;

    /** Any further buffers of the change data, or {@code null} if there is only one. */
    @Since(1)
    @Nullable
    private final IList<@NotNull IByteList> moreChangeData;

    @SafeConstructor
    public ChangeElement(int ownerLnID, HugeBuffer buffer) {
        this.ownerLnID = ownerLnID;

        int buffers = buffer.bufferCount();
        // buffer(0) below needs at least one buffer to exist.
        assert buffers >= 1;

        this.changeData = buffer.buffer(0);

        // moreChangeData is null, not an empty list, when there is only one buffer. Equality and
        // serialization both depend on this distinction.
        if (buffers > 1) {
            IListBuilder<IByteList> builder = IListBuilder.of();
            // For example, a HugeBuffer with three buffers gives changeData = buffer 0 and
            // moreChangeData = [buffer 1, buffer 2].
            for (int b = 1; b < buffers; ++b) {
                builder.inject(buffer.buffer(b));
            }

            this.moreChangeData = builder.build();
        } else {
            this.moreChangeData = null;
        }
    }

    public int getOwnerLnID() {
        return ownerLnID;
    }

    public void apply(@NotNull AbstractObjectbase objectbase, @NotNull DatabaseLoadContext loadContext, @NotNull MaterializerReferenceHandler refHandler,
                      @NotNull WriteTxnImpl<?> txn) throws IOException {
        Object owner = loadContext.getObject(this.ownerLnID);
        // A missing owner is only logged, and the method returns without applying anything or
        // throwing.
        if (owner == null) {
            AbstractObjectbase.LOGGER.warn("Attempt to edit existing object with object identifier " + this.ownerLnID
                    + " but couldn't find it! Assuming that this was a dangling object, which was only reachable through transient references.");
            return;
        }

        // Looked up before materializing, so the callback below can use it directly.
        MutableChangeManager changeManager = objectbase.getChangeManager(owner);
        // Rebuilds a single HugeBuffer from both fields, using the objectbase's per-buffer
        // capacity, so the reader sees one continuous change stream.
        RParticleTunnel tunnel = ParticleTunnels.read(HugeBuffer.wrap(changeData, moreChangeData, objectbase.hugeBufferPerBufferCapacity));

        // Viewer mode uses a materializer that also gets the external class information, while
        // normal mode uses the default Scotty one. The try-with-resources closes whichever is
        // chosen, and every reference lookup goes to the caller's refHandler.
        try (SafeMaterializer mat = (objectbase.isViewerMode()
                ? new ViewerModeSafeMaterializer(tunnel, objectbase.externalClassInformation, objectbase.hugeBufferPerBufferCapacity)
                : Scotty.newMaterializer(tunnel))
                .settings(MaterializerSettings.of().referenceHandlerSupplier(() -> refHandler))) {
            // The whole materialization runs inside the objectbase's limit evaluation, and the
            // start and end of the object graph bracket the single value read.
            objectbase.applyLimitEvaluateAndReturnValue(mat, () -> {
                mat.counter().virtualBytesLimit(0L);
                mat.startObjectGraph();
                Object ret = mat.materializeValue(obr -> {
                    // applyChanges reads the format version, the has-changes flag and the body
                    // from this reader, so the byte layout must match what beamChanges wrote.
                    changeManager.applyChanges((Objectbased) owner, obr, txn);
                    // The owner is returned as the materialized value, and apply ignores it.
                    return owner;
                });
                mat.endObjectGraph();
                return ret;
            });
        }
    }

    @Override
    public String toString() {
        return "ChangeElement{" +
                "ownerLnID=" + ownerLnID +
                "} " + super.toString();
    }

    @GeneratedBySuperJava
    public BeamId beamId() {
        return BEAM_INFO.beamId();
    }

    /** Beam reader constructor */
    @GeneratedBySuperJava
    protected ChangeElement(BeamableObjectReader reader) throws IOException {
        super(reader);
        // All three fields are read in turn from the reader positioned at ownerLnID, in the same
        // order that $write uses.
        ValueReader fieldValueReader1 = reader.position("ownerLnID");
        this.ownerLnID = fieldValueReader1.readInt();
        this.changeData = fieldValueReader1.readBeamable(IByteList.class);
        // readNullable yields null for single-buffer elements, which keeps that form the same as
        // in the constructor.
        this.moreChangeData = fieldValueReader1.readNullable(r -> r.readBeamable(IList.class, $r -> $r.readBeamable(IByteList.class)));
        // Checks the object just read against BEAM_INFO.
        reader.validate(this, BEAM_INFO);
    }

    /**
     * Beam writer method.
     */
    @GeneratedBySuperJava
    protected static void $write(ChangeElement self, ValueWriter writer) throws IOException {
        // The order must match the reader constructor. A null moreChangeData is written as null,
        // keeping single-buffer elements compact.
        writer.writeInt(self.ownerLnID)
                .writeBeamable(self.changeData)
                .writeBeamable(self.moreChangeData, ($w, $e) -> $w.writeBeamable((Beamable) $e));
    }

    @Override
    @GeneratedBySuperJava
    public boolean equals(Object that) {
        if (this == that) {
            return true;
        } else if (that == null || this.getClass() != that.getClass()) {
            return false;
        } else {
            ChangeElement to = (ChangeElement) that;
            // The buffers are compared by value, and Objects.equals treats two null moreChangeData
            // lists as equal.
            return ownerLnID == to.ownerLnID
                    && Objects.equals(changeData, to.changeData)
                    && Objects.equals(moreChangeData, to.moreChangeData);
        }
    }

    @Override
    @GeneratedBySuperJava
    public int hashCode() {
        // Uses the same three fields as equals, so equal elements get equal hash codes.
        return Objects.hash(ownerLnID, changeData, moreChangeData);
    }
}
