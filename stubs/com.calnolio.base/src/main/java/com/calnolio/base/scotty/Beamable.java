package com.calnolio.base.scotty;

public interface Beamable { BeamId beamId(); }
