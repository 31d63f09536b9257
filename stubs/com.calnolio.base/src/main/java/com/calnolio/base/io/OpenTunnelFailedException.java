/* Stand-in for the maker's com.calnolio.base io API (see README): only what the objectbase calls. */
package com.calnolio.base.io;

import java.io.IOException;

/** A tunnel could not be opened. */
public class OpenTunnelFailedException extends IOException {
    public OpenTunnelFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
