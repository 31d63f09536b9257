/* Stand-in for the maker's com.calnolio.base scotty API (see README): only what the objectbase calls. */
package com.calnolio.base.scotty;

/** A beamable with identity (stored under an oid). */
public interface BeamableObject extends Beamable {
}
