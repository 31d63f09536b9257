/* Stand-in for the maker's com.calnolio.base module (see README): only what the objectbase calls. */
package com.calnolio.base.scotty.underthehood.objectbase;

/** The change manager of beamable collections other than the base ones. */
public interface CustomBeamableCollectionChangeManager extends ChangeManager<BeamableCollection<CustomBeamableCollectionChangeManager>> {
}
