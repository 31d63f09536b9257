/* Stand-in for the maker's com.calnolio.base io API (see README): only what the objectbase calls. */
package com.calnolio.base.io.typed;

import com.calnolio.base.io.OpenTunnelFailedException;
import com.calnolio.base.io.bytes.RRandomAccessByteTunnel;
import com.calnolio.base.io.bytes.WRandomAccessByteTunnel;

import java.io.IOException;

/** A layer that marks its content with a type number and checks it on reading. */
public final class TypedTunnels {
    private TypedTunnels() {
    }

    public static WRandomAccessByteTunnel create(int type, WRandomAccessByteTunnel inner) throws OpenTunnelFailedException {
        throw new UnsupportedOperationException();
    }

    public static RRandomAccessByteTunnel read(int type, RRandomAccessByteTunnel inner) throws IOException {
        throw new UnsupportedOperationException();
    }
}
