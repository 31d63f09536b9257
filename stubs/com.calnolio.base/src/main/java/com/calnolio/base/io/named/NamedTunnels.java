/* Stand-in for the maker's com.calnolio.base io API (see README): only what the objectbase calls. */
package com.calnolio.base.io.named;

import com.calnolio.base.io.OpenTunnelFailedException;
import com.calnolio.base.io.bytes.RRandomAccessByteTunnel;
import com.calnolio.base.io.bytes.WRandomAccessByteTunnel;

import java.io.IOException;

/** A layer that stores a name with its content and checks it on reading. */
public final class NamedTunnels {
    private NamedTunnels() {
    }

    public static WRandomAccessByteTunnel create(String name, WRandomAccessByteTunnel inner) throws OpenTunnelFailedException {
        throw new UnsupportedOperationException();
    }

    public static RRandomAccessByteTunnel read(String name, RRandomAccessByteTunnel inner) throws IOException {
        throw new UnsupportedOperationException();
    }
}
