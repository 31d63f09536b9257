/* Stand-in for the maker's com.calnolio.base io API (see README): only what the objectbase calls. */
package com.calnolio.base.io.particle;

import com.calnolio.base.io.RByteTunnel;
import com.calnolio.base.io.WByteTunnel;

import java.io.IOException;

/** Particle tunnels over any byte stream. */
public final class ParticleTunnels {
    private ParticleTunnels() {
    }

    /** Writes straight through to the sink; closing it closes the sink. */
    public static WParticleTunnel write(WByteTunnel sink) throws IOException {
        throw new UnsupportedOperationException();
    }

    public static RParticleTunnel read(RByteTunnel source) throws IOException {
        throw new UnsupportedOperationException();
    }
}
