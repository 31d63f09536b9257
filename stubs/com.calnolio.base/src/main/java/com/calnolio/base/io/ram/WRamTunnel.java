/* Stand-in for the maker's com.calnolio.base io API (see README): only what the objectbase calls. */
package com.calnolio.base.io.ram;

import com.calnolio.base.io.particle.WParticleTunnel;

/** A particle tunnel in memory: write, then start() to read. */
public interface WRamTunnel extends WParticleTunnel, RRamTunnel {
}
