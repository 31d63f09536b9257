package com.calnolio.base.scotty;

public interface BeamableParticle extends Beamable {}
