/* Stand-in for the maker's com.calnolio.base module (see README): only what the objectbase calls. */
package com.calnolio.base.scotty.underthehood.objectbase;

/** An objectbased collection that is beamed as a whole; every base collection and solo is one. */
public interface BeamableCollection<CM> extends ObjectbasedCollection<CM> {
}
