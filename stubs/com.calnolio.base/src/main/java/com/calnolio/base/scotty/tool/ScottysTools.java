package com.calnolio.base.scotty.tool;

public final class ScottysTools { public static TunnelAnalyzer newAnalyzer(com.calnolio.base.io.particle.RParticleTunnel t) { return null; } }
