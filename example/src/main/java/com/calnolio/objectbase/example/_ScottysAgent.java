/*
 * Tells the serialization layer which beam ids this module handles and builds Notebook's
 * definition: its name, superclass, one field lines as a list of strings, and hooks to Notebook's
 * reading constructor and $write.
 */
package com.calnolio.objectbase.example;

import com.calnolio.base.collection.list.WList;
import com.calnolio.base.scotty.underthehood.BeamableDef;
import com.calnolio.base.scotty.underthehood.PersistentBeamableObject;
import com.calnolio.base.scotty.underthehood.ScottysAgent;
import com.calnolio.base.scotty.underthehood.Types;
import com.calnolio.base.superjava.GeneratedBySuperJava;

/** Registers the notebook. */
@GeneratedBySuperJava
public final class _ScottysAgent implements ScottysAgent {

    @Override
    public long[] getManagedBeamIds() {
        return new long[]{Notebook.BEAM_INFO.beamId().asLong()};
    }

    @Override
    public BeamableDef<?> load(long beamId) {
        if (beamId != Notebook.BEAM_INFO.beamId().asLong()) {
            // Any id other than Notebook's gets null.
            return null;
        }
        return ScottysAgent.register(Notebook.BEAM_INFO, "Notebook")
                .superClass(PersistentBeamableObject.BEAM_INFO.beamId())
                .field(0, "lines", Types.generified(WList.BEAM_INFO.type, Types.STRING))
                .read(Notebook::new)
                .write((it, w) -> Notebook.$write((Notebook) it, w));
    }
}
