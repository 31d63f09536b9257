/* Stand-in for the maker's com.calnolio.base io API (see README): only what the objectbase calls. */
package com.calnolio.base.io.particle;

import com.calnolio.base.io.RByteTunnel;

import java.io.IOException;

/** The byte stream that carries scotty's encoding. */
public interface RParticleTunnel extends RByteTunnel {
    /** True while more bytes can be read; blocks until there are some or the stream ends. */
    boolean available() throws IOException;
}
