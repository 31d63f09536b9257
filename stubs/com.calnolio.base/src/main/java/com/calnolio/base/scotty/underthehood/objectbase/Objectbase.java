/* Stand-in for the maker's com.calnolio.base scotty API (see README): only what the objectbase calls. */
package com.calnolio.base.scotty.underthehood.objectbase;

import com.calnolio.base.misc.Uuid;

/** What the objectbased types need of the objectbase that stores them: its change managers. */
public interface Objectbase {
    Uuid uuid();

    ListChangeManager listChangeManager();

    SetChangeManager setChangeManager();

    MapChangeManager mapChangeManager();

    SoloChangeManager<?, ?> soloChangeManager();

    BeamableChangeManager beamableChangeManager();

    IntListChangeManager intListChangeManager();

    LongListChangeManager longListChangeManager();

    DoubleListChangeManager doubleListChangeManager();

    ByteListChangeManager byteListChangeManager();

    BooleanListChangeManager booleanListChangeManager();

    CustomBeamableCollectionChangeManager customBeamableCollectionChangeManager();
}
