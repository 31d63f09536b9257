/* Stand-in for the maker's com.calnolio.base scotty API (see README): only what the objectbase calls. */
package com.calnolio.base.scotty.tool;

import com.calnolio.base.io.particle.RParticleTunnel;
import com.calnolio.base.scotty._impl.AnalyzerImpl;

/** Tools that work on tunnels without the beamed classes. */
public final class ScottysTools {
    private ScottysTools() {
    }

    public static TunnelAnalyzer newAnalyzer(RParticleTunnel tunnel) {
        return new AnalyzerImpl(tunnel);
    }
}
