/*
 * Registers serialisation definitions for two types with the framework. getManagedBeamIds lists
 * the ids this agent handles, and load builds the definition for a matching id: its name,
 * superclass, fields, a constructor used for reading and a static $write used for writing.
 */
package com.calnolio.objectbase._changes;

import com.calnolio.base.collection.list.IByteList;
import com.calnolio.base.collection.list.IList;
import com.calnolio.base.scotty.FacelessBeamableValue;
import com.calnolio.base.scotty.underthehood.BeamableDef;
import com.calnolio.base.scotty.underthehood.ScottysAgent;
import com.calnolio.base.scotty.underthehood.Types;
import com.calnolio.base.superjava.GeneratedBySuperJava;

@GeneratedBySuperJava
public final class _ScottysAgent implements ScottysAgent {
	public _ScottysAgent() {
	}

	@Override
	public long[] getManagedBeamIds() {
		return new long[]{
				3345779526998L,
				3345779527958L,
		};
	}

	@Override
	public BeamableDef<?> load(long beamId) {
		// The beam id splits into a class id and a member id. Only the combinations handled below
		// are known; any other id yields null.
		int[] parts = ScottysAgent.splitBeamId(beamId);
			int classId = parts[0], memberId = parts[1];
		switch (classId) {
			case 779: {
				// Each recognised member returns directly, so control never falls from one case
				// into the next.
				switch (memberId) {
					case 3414:
						// Declares an int field and a list-of-int field, both with 0 as the first
						// field argument.
						return ScottysAgent.register(DatabaseLoadContext.RenamingInstruction.BEAM_INFO, "DatabaseLoadContext$RenamingInstruction")
								.superClass(FacelessBeamableValue.BEAM_INFO.beamId())
								.field(0, "maxLnID", Types.INT)
								.field(0, "renamingList", Types.generified(IList.BEAM_INFO.type, Types.INT))
								.read(DatabaseLoadContext.RenamingInstruction::new)
								.write((instance, target) -> DatabaseLoadContext.RenamingInstruction.$write((DatabaseLoadContext.RenamingInstruction) instance, target));
					case 4374:
						// moreChangeData differs from the other fields: its first field argument
						// is 1 and its type is nullable.
						return ScottysAgent.register(ChangeElement.BEAM_INFO, "ChangeElement")
								.superClass(FacelessBeamableValue.BEAM_INFO.beamId())
								.field(0, "ownerLnID", Types.INT)
								.field(0, "changeData", IByteList.BEAM_INFO.type)
								.field(1, "moreChangeData", Types.nullable(Types.generified(IList.BEAM_INFO.type, IByteList.BEAM_INFO.type)))
								.read(ChangeElement::new)
								.write((instance, target) -> ChangeElement.$write((ChangeElement) instance, target));
				}
			}
		}
		return null;
	}
}
