package com.calnolio.base.scotty;

import com.calnolio.base.io.particle.*;
public final class Scotty { private Scotty(){}
  public static Transporter newTransporter(TransporterSettings settings, WParticleTunnel tunnel) { return null; }
  public static SafeMaterializer newMaterializer(RParticleTunnel tunnel) { return null; }
}
