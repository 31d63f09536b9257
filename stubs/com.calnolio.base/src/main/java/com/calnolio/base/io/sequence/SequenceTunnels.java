/* Stand-in for the maker's com.calnolio.base io API (see README): only what the objectbase calls. */
package com.calnolio.base.io.sequence;

import com.calnolio.base.io.OpenTunnelFailedException;
import com.calnolio.base.io.bytes.RRandomAccessByteTunnel;
import com.calnolio.base.io.bytes.WRandomAccessByteTunnel;

import java.io.IOException;

/** Sequences of entries over a byte tunnel. */
public final class SequenceTunnels {
    private SequenceTunnels() {
    }

    public static WSequenceTunnel create(WRandomAccessByteTunnel inner) throws OpenTunnelFailedException {
        throw new UnsupportedOperationException();
    }

    public static RSequenceTunnel read(RRandomAccessByteTunnel inner) throws IOException {
        throw new UnsupportedOperationException();
    }
}
