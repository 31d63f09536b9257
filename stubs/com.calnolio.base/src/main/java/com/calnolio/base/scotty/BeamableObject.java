package com.calnolio.base.scotty;

public interface BeamableObject extends Beamable {}
