/*
 * Registers the serialization layout of CommitEvent with the beam machinery. getManagedBeamIds
 * reports the single id this agent serves, and load builds the definition for that id on request.
 */
package com.calnolio.objectbase.txn._internal;

import com.calnolio.base.collection.list.IList;
import com.calnolio.base.misc.Uuid;
import com.calnolio.base.scotty.FacelessBeamableValue;
import com.calnolio.base.scotty.underthehood.BeamableDef;
import com.calnolio.base.scotty.underthehood.ScottysAgent;
import com.calnolio.base.scotty.underthehood.Type;
import com.calnolio.base.scotty.underthehood.Types;
import com.calnolio.base.scotty.underthehood.ValueWriter;
import com.calnolio.base.superjava.GeneratedBySuperJava;
import com.calnolio.objectbase._changes.ChangeElement;
import com.calnolio.objectbase._changes.DatabaseLoadContext;

@GeneratedBySuperJava
public final class _ScottysAgent implements ScottysAgent {
  @Override
  public long[] getManagedBeamIds() {
    return new long[] {3345779526618L};
  }

  @Override
  public BeamableDef<?> load(long beamId) {
    // The beam id is split into two parts and matched in two nested switches. Any id whose parts
    // are not 779 and 3034 yields null, so this agent builds no definition for it.
    int[] __idParts = ScottysAgent.splitBeamId(beamId);
    switch(__idParts[0]) {
      case 779: 
      switch(__idParts[1]) {
        case 3034: 
        // Declares CommitEvent as a subtype of FacelessBeamableValue with nine fields in the order
        // listed. They include a list of change elements and a nullable renaming instruction. The
        // event is read through its constructor and written through CommitEvent.$write.
        return ScottysAgent.<CommitEvent>register(CommitEvent.BEAM_INFO, "CommitEvent").superClass(FacelessBeamableValue.BEAM_INFO.beamId()).field(0, "objectbaseId", Uuid.BEAM_INFO.type).field(0, "maxLnID", Types.INT).field(0, "revisionId", Types.LONG).field(0, "eof", Types.BOOLEAN).field(0, "txnName", Types.STRING).field(0, "time", Types.LONG).field(0, "changeElements", Types.generified(IList.BEAM_INFO.type, new Type[] {ChangeElement.BEAM_INFO.type})).field(0, "renamingInstruction", Types.nullable(DatabaseLoadContext.RenamingInstruction.BEAM_INFO.type)).field(0, "transactionId", Types.LONG).read(CommitEvent::new).write((Object __value, ValueWriter __output) -> CommitEvent.$write((CommitEvent) __value, __output));
        default: 
        return null;
      }
      default: 
      return null;
    }
  }
}
