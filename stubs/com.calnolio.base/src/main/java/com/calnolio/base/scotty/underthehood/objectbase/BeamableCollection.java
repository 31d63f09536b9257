package com.calnolio.base.scotty.underthehood.objectbase;

public interface BeamableCollection<CM> extends ObjectbasedCollection<CM> {}
