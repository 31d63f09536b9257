/*
 * Tells the beam serialization framework which beam ids this package manages, and builds the
 * definition for each on request. load splits a beam id into class and member ids and registers
 * the name, superclass, fields and read and write hooks for whichever of four types matches. Those
 * types are TransactionDetails, its TransactionType enum, BeamableWrapper and
 * BeamableObjectbaseStatistics. For TransactionDetails, the field list here matches, in order, the
 * fields its reader constructor and $write handle.
 */
package com.calnolio.objectbase;

import com.calnolio.base.collection.list.IByteList;
import com.calnolio.base.collection.list.IList;
import com.calnolio.base.scotty.FacelessBeamableValue;
import com.calnolio.base.scotty.underthehood.BeamableDef;
import com.calnolio.base.scotty.underthehood.ScottysAgent;
import com.calnolio.base.scotty.underthehood.Types;
import com.calnolio.base.superjava.GeneratedBySuperJava;
import com.calnolio.base.time.LocalDateTimeInMillis;
import com.calnolio.file.DirectoryPath;

@GeneratedBySuperJava
public final class _ScottysAgent implements ScottysAgent {

    @Override
    public long[] getManagedBeamIds() {
        // Each long joins a class id and a member id. For example, 0x30B0000111AL carries class id
        // 0x30B and member id 0x111A, the pair given in TransactionDetails.BEAM_INFO. Each id
        // listed here has a matching case in load.
        return new long[]{ 0x30B00001033L, 0x30B0000111AL, 0x30B0000111BL, 0x30B00001136L };
    }

    @SuppressWarnings("unchecked")
    @Override
    public BeamableDef<?> load(long beamId) {
        // beamIds[0] is the class id and beamIds[1] the member id. So 0x30B0000111AL arrives here
        // as 0x30B and 0x111A and selects the TransactionDetails case.
        int[] beamIds = ScottysAgent.splitBeamId(beamId);
        int classId = beamIds[0], memberId = beamIds[1];

        switch (classId) {
            case 0x30B:
                switch (memberId) {
                    case 0x111A: {
                        // startTime is declared nullable to match the readNullable call in the
                        // reader constructor, while schedulingTime is not.
                        return ScottysAgent.register(TransactionDetails.BEAM_INFO, "TransactionDetails")
                            .superClass(FacelessBeamableValue.BEAM_INFO.beamId())
                            .field(0, "name", Types.STRING)
                            .field(0, "identifier", Types.LONG)
                            .field(0, "startTime", Types.nullable(LocalDateTimeInMillis.BEAM_INFO.type))
                            .field(0, "schedulingTime", LocalDateTimeInMillis.BEAM_INFO.type)
                            .field(0, "type", TransactionDetails.TransactionType.BEAM_INFO.type)
                            .read(TransactionDetails::new)
                            .write((beamable, writer) -> TransactionDetails.$write((TransactionDetails) beamable, writer));
                    }
                    // The enum is registered by name only, with no superclass, fields or hooks.
                    case 0x111B: {
                        return ScottysAgent.register(TransactionDetails.TransactionType.BEAM_INFO, "TransactionDetails$TransactionType");
                    }
                    case 0x1033: {
                        // Uses readTyped and writeTyped, whose write hook also receives the type,
                        // unlike the plain read and write used by the other cases.
                        return ScottysAgent.register(BeamableWrapper.BEAM_INFO, "BeamableWrapper")
                            .superClass(FacelessBeamableValue.BEAM_INFO.beamId())
                            .field(0, "encodedValue", IByteList.BEAM_INFO.type)
                            .readTyped(BeamableWrapper::new)
                            .writeTyped((beamable, writer, type) -> BeamableWrapper.$write((BeamableWrapper) beamable, writer, type));
                    }
                    case 0x1136: {
                        return ScottysAgent.register(BeamableObjectbaseStatistics.BEAM_INFO, "BeamableObjectbaseStatistics")
                            .superClass(FacelessBeamableValue.BEAM_INFO.beamId())
                            .field(0, "revisionStack", Types.INT)
                            .field(0, "concurrentReads", Types.INT)
                            .field(0, "transactionTime", Types.LONG)
                            .field(0, "runningTransactions", Types.generified(IList.BEAM_INFO.type, TransactionDetails.BEAM_INFO.type))
                            .field(0, "pendingTransactions", Types.generified(IList.BEAM_INFO.type, TransactionDetails.BEAM_INFO.type))
                            .field(0, "startTime", LocalDateTimeInMillis.BEAM_INFO.type)
                            .field(0, "lastUpdateTime", LocalDateTimeInMillis.BEAM_INFO.type)
                            .field(0, "lastTransactionTime", LocalDateTimeInMillis.BEAM_INFO.type)
                            .field(0, "directoryPath", Types.nullable(DirectoryPath.BEAM_INFO.type))
                            .field(1, "beamStack", Types.generified(IList.BEAM_INFO.type, Types.STRING))
                            .field(1, "stackDepthLimit", Types.INT)
                            .read(BeamableObjectbaseStatistics::new)
                            .write((beamable, writer) -> BeamableObjectbaseStatistics.$write((BeamableObjectbaseStatistics) beamable, writer));
                    }
                }
                // A member id under class 0x30B that has no case breaks out here and, like any
                // other class id, yields null.
                break;
        }
        return null;
    }

}
