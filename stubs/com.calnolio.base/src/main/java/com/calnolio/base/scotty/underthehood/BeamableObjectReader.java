/* Stand-in for the maker's com.calnolio.base scotty API (see README): only what the objectbase calls. */
package com.calnolio.base.scotty.underthehood;

import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.Beamable;

import java.io.IOException;

/** Handed to the reader constructor of a beamable class while one object is materialized. */
public interface BeamableObjectReader {
    /**
     * A reader of the fields of the class level that registers firstFieldName, positioned at that
     * field; every call on it reads the next registered field. Fields the stored data lacks are
     * served from the BeamInfo's legacy (or null for nullable types).
     */
    ValueReader position(String firstFieldName) throws IOException;

    /** Ends the reading of the class level of beamInfo and checks the instance's class. */
    void validate(Object instance, BeamInfo<?> beamInfo) throws IOException;

    /**
     * Makes the instance under construction known under its oid before its fields are read, so that
     * references to it from its own fields (cycles) resolve. Called first by the reader constructors
     * of identity-bearing classes (PersistentBeamableObject/Value do it); otherwise the object is made
     * known after its reader constructor returns.
     */
    void announce(Beamable instance) throws IOException;
}
