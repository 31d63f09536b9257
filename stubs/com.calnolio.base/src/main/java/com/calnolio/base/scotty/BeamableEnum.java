/* Stand-in for the maker's com.calnolio.base scotty API (see README): only what the objectbase calls. */
package com.calnolio.base.scotty;

/** An enum that is beamed by constant name (registered with BeamInfo.ofEnum). */
public interface BeamableEnum extends Beamable {
}
