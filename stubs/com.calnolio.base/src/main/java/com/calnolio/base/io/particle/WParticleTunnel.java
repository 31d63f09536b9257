/* Stand-in for the maker's com.calnolio.base io API (see README): only what the objectbase calls. */
package com.calnolio.base.io.particle;

import com.calnolio.base.io.WByteTunnel;

/** The byte stream that carries scotty's encoding. */
public interface WParticleTunnel extends WByteTunnel {
}
