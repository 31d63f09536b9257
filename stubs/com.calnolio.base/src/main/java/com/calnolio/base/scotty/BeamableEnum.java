package com.calnolio.base.scotty;

public interface BeamableEnum extends Beamable {}
