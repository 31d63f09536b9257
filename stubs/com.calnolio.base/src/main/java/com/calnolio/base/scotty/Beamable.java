/* Stand-in for the maker's com.calnolio.base scotty API (see README): only what the objectbase calls. */
package com.calnolio.base.scotty;

/** Anything scotty can beam: its class is registered with a ScottysAgent under its beam id. */
public interface Beamable {
    BeamId beamId();
}
