/* Stand-in for the maker's com.calnolio.base io API (see README): only what the objectbase calls. */
package com.calnolio.base.io.ram;

import com.calnolio.base.io.particle.RParticleTunnel;

import java.io.IOException;

/** A particle tunnel in memory. */
public interface RRamTunnel extends RParticleTunnel {
    /** A new reader of all bytes, from the start. */
    RRamTunnel start();

    /** The bytes not read yet. */
    byte[] readRemaining() throws IOException;
}
