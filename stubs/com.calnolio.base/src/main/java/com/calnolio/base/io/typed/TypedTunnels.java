/* Stand-in for the maker's com.calnolio.base io API (see README): only what the objectbase calls. */
package com.calnolio.base.io.typed;

import com.calnolio.base.io.OpenTunnelFailedException;
import com.calnolio.base.io._impl.ByteTunnels;
import com.calnolio.base.io.bytes.RRandomAccessByteTunnel;
import com.calnolio.base.io.bytes.WRandomAccessByteTunnel;

import java.io.IOException;

/**
 * A layer that marks its content with a type number and checks it on reading. The header is a
 * magic int followed by the type int.
 */
public final class TypedTunnels {
    private static final int MAGIC = 0x54595045;

    private TypedTunnels() {
    }

    /** Writes the header; on failure inner is closed, since the caller has nothing to close yet. */
    public static WRandomAccessByteTunnel create(int type, WRandomAccessByteTunnel inner) throws OpenTunnelFailedException {
        try {
            ByteTunnels.writeInt(inner, MAGIC);
            ByteTunnels.writeInt(inner, type);
        } catch (IOException | RuntimeException e) {
            ByteTunnels.closeAfterFailure(inner, e);
            throw new OpenTunnelFailedException("cannot write typed header: " + inner.debugInfo(), e);
        }
        return ByteTunnels.layer(inner, "typed 0x" + Integer.toHexString(type));
    }

    /** Checks the header; another magic or type is an IOException. */
    public static RRandomAccessByteTunnel read(int type, RRandomAccessByteTunnel inner) throws IOException {
        int magic = ByteTunnels.readInt(inner);
        if (magic != MAGIC) {
            throw new IOException("not a typed tunnel: " + inner.debugInfo());
        }
        int found = ByteTunnels.readInt(inner);
        if (found != type) {
            throw new IOException("expected type 0x" + Integer.toHexString(type) + " but found 0x"
                    + Integer.toHexString(found) + ": " + inner.debugInfo());
        }
        return ByteTunnels.layer(inner, "typed 0x" + Integer.toHexString(type));
    }
}
