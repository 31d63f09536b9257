/*
 * Declares which beam ids this agent manages and, for a requested id, builds the read and write
 * definition of one of four beamable types of this package. load splits the id into a class part
 * and a member part and switches on both. Each matching case registers the type with its
 * superclass, its fields, a reader that calls the type's constructor and a writer that calls the
 * type's static $write. Any id that matches no case gets null.
 */
package com.calnolio.objectbase._internal;

import com.calnolio.base.collection.list.IList;
import com.calnolio.base.collection.map.IMap;
import com.calnolio.base.misc.Uuid;
import com.calnolio.base.scotty.BeamableObject;
import com.calnolio.base.scotty.FacelessBeamableValue;
import com.calnolio.base.scotty.underthehood.BeamableDef;
import com.calnolio.base.scotty.underthehood.PersistentBeamableValue;
import com.calnolio.base.scotty.underthehood.ScottysAgent;
import com.calnolio.base.scotty.underthehood.Types;
import com.calnolio.base.superjava.GeneratedBySuperJava;

/**
 * Registers how the beamable types of this package are read and written. The tunnel names of
 * ReplicationHeader's uuid and lastChangeTime are objectbaseId and revisionId; the viewer reads
 * them under these names.
 */
@GeneratedBySuperJava
public final class _ScottysAgent implements ScottysAgent {
    public _ScottysAgent() {
    }

    @Override
    public long[] getManagedBeamIds() {
        // A new array is built on each call, so a caller that changes the returned array does not
        // change what later calls return.
        return new long[]{
                3345779526642L,
                3345779526670L,
                3345779529877L,
                3345779529878L,
        };
    }

    @Override
    public BeamableDef<?> load(long beamId) {
        // Only the combinations handled below are known; any other id yields null.
        int[] parts = ScottysAgent.splitBeamId(beamId);
        // Both parts must match a case below, and only the class part 779 is handled, so any other
        // class part goes straight to the final null.
        int classId = parts[0], memberId = parts[1];
        switch (classId) {
            case 779: {
                switch (memberId) {
                    case 0xbf2:
                        // versionOfDataStream was added in version 1; older streams get VERSION_0.
                        return ScottysAgent.register(ReplicationHeader.BEAM_INFO, "ReplicationHeader")
                                .superClass(FacelessBeamableValue.BEAM_INFO.beamId())
                                .field(0, "lastLNID", Types.INT)
                                .field(0, "objectbaseId", Uuid.BEAM_INFO.type)
                                .field(0, "revisionId", Types.LONG)
                                .field(1, "versionOfDataStream", Types.INT)
                                .read(ReplicationHeader::new)
                                .write((instance, target) -> ReplicationHeader.$write((ReplicationHeader) instance, target));
                    case 3086:
                        // This is the only one of the four types whose superclass is
                        // PersistentBeamableValue; the other three extend FacelessBeamableValue.
                        return ScottysAgent.register(BeamableObjectbase.BEAM_INFO, "BeamableObjectbase")
                                .superClass(PersistentBeamableValue.BEAM_INFO.beamId())
                                .field(0, "uuid", Types.STRING)
                                .field(0, "roots", Types.generified(IMap.BEAM_INFO.type, Types.INT, Types.of(BeamableObject.class)))
                                .read(BeamableObjectbase::new)
                                .write((instance, target) -> BeamableObjectbase.$write((BeamableObjectbase) instance, target));
                    case 6293:
                        // fixupList holds OneBinding values, and the case for member part 6294
                        // registers how those are read and written.
                        return ScottysAgent.register(BindingFixup.BEAM_INFO, "BindingFixup")
                                .superClass(FacelessBeamableValue.BEAM_INFO.beamId())
                                .field(0, "fixupList", Types.generified(IList.BEAM_INFO.type, BindingFixup.OneBinding.BEAM_INFO.type))
                                .read(BindingFixup::new)
                                .write((instance, target) -> BindingFixup.$write((BindingFixup) instance, target));
                    case 6294:
                        // The nested type is registered under its binary name, with a dollar sign
                        // between the outer and inner class names.
                        return ScottysAgent.register(BindingFixup.OneBinding.BEAM_INFO, "BindingFixup$OneBinding")
                                .superClass(FacelessBeamableValue.BEAM_INFO.beamId())
                                .field(0, "ownerId", Types.INT)
                                .field(0, "targetId", Types.INT)
                                .read(BindingFixup.OneBinding::new)
                                .write((instance, target) -> BindingFixup.OneBinding.$write((BindingFixup.OneBinding) instance, target));
                }
            }
        }
        // Every case returns, so no case falls through to another; only unmatched class or member
        // parts get here.
        return null;
    }
}
