/* Stand-in for the maker's com.calnolio.base scotty API (see README): only what the objectbase calls. */
package com.calnolio.base.scotty;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the objects materialized under an oid within one object graph (the materializer forgets
 * them at the graph's end), so that references to them resolve. Subclasses resolve the oids they
 * know better (e.g. persistent ones) themselves and pass the others (temporary, negative) here.
 */
public abstract class AbstractMaterializerReferenceHandler implements MaterializerReferenceHandler {
    private final Map<Integer, Beamable> objects = new HashMap<>();

    @Override
    @SuppressWarnings("unchecked")
    public <T> T get(int oid) throws IOException {
        Beamable beamable = objects.get(oid);
        if (beamable == null) {
            throw new IOException("no object materialized under oid " + oid + " in this object graph");
        }
        return (T) beamable;
    }

    @Override
    public void injectBeamable(Beamable beamable, int oid) throws IOException {
        objects.put(oid, beamable);
    }

    /** Called by the materializer when an object graph (or a value outside graphs) ends. */
    public void objectGraphEnded() {
        objects.clear();
    }
}
