package com.calnolio.base.scotty.underthehood.objectbase;

public interface CustomBeamableCollectionChangeManager extends ChangeManager<BeamableCollection<CustomBeamableCollectionChangeManager>> {}
