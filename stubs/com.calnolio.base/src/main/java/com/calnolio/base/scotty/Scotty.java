/* Stand-in for the maker's com.calnolio.base scotty API (see README): only what the objectbase calls. */
package com.calnolio.base.scotty;

import com.calnolio.base.io.particle.RParticleTunnel;
import com.calnolio.base.io.particle.WParticleTunnel;
import com.calnolio.base.scotty._impl.MaterializerImpl;
import com.calnolio.base.scotty._impl.TransporterImpl;

/** Creates transporters and materializers over particle tunnels. */
public final class Scotty {
    private Scotty() {
    }

    public static Transporter newTransporter(TransporterSettings settings, WParticleTunnel tunnel) {
        return new TransporterImpl(settings, tunnel);
    }

    public static SafeMaterializer newMaterializer(RParticleTunnel tunnel) {
        return new MaterializerImpl(tunnel);
    }
}
