/* Stand-in for the maker's com.calnolio.base scotty API (see README): only what the objectbase calls. */
package com.calnolio.base.scotty;

/** A small value beamable that is always written inline, never by reference. */
public interface BeamableParticle extends Beamable {
}
