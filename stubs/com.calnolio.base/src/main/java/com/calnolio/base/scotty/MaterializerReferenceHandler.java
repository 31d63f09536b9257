/* Stand-in for the maker's com.calnolio.base scotty API (see README): only what the objectbase calls. */
package com.calnolio.base.scotty;

import java.io.IOException;

/** Resolves the oid references a materializer meets and learns the objects it reads under an oid. */
public interface MaterializerReferenceHandler {
    /** The object a reference to oid stands for. */
    <T> T get(int oid) throws IOException;

    /** An object was read in full under oid (before its fields if it announces itself, else after). */
    void injectBeamable(Beamable beamable, int oid) throws IOException;
}
