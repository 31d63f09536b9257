/* Stand-in for the maker's com.calnolio.base io API (see README): only what the objectbase calls. */
package com.calnolio.base.io.named;

import com.calnolio.base.io.OpenTunnelFailedException;
import com.calnolio.base.io._impl.ByteTunnels;
import com.calnolio.base.io.bytes.RRandomAccessByteTunnel;
import com.calnolio.base.io.bytes.WRandomAccessByteTunnel;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * A layer that stores a name with its content and checks it on reading. The header is the length
 * of the UTF-8 name as an int, then the name.
 */
public final class NamedTunnels {
    /** Longer stored names are taken as damage rather than allocated. */
    private static final int MAX_NAME_BYTES = 64 * 1024;

    private NamedTunnels() {
    }

    /** Writes the header; on failure inner is closed, since the caller has nothing to close yet. */
    public static WRandomAccessByteTunnel create(String name, WRandomAccessByteTunnel inner) throws OpenTunnelFailedException {
        byte[] bytes = name.getBytes(StandardCharsets.UTF_8);
        try {
            if (bytes.length > MAX_NAME_BYTES) {
                throw new IOException("name too long: " + bytes.length + " bytes");
            }
            ByteTunnels.writeInt(inner, bytes.length);
            inner.write(bytes, 0, bytes.length);
        } catch (IOException | RuntimeException e) {
            ByteTunnels.closeAfterFailure(inner, e);
            throw new OpenTunnelFailedException("cannot write name header: " + inner.debugInfo(), e);
        }
        return ByteTunnels.layer(inner, "named '" + name + "'");
    }

    /** Checks the stored name; another name is an IOException. */
    public static RRandomAccessByteTunnel read(String name, RRandomAccessByteTunnel inner) throws IOException {
        int length = ByteTunnels.readInt(inner);
        if (length < 0 || length > MAX_NAME_BYTES) {
            throw new IOException("damaged name header: " + inner.debugInfo());
        }
        String stored = new String(ByteTunnels.readExactly(inner, length), StandardCharsets.UTF_8);
        if (!stored.equals(name)) {
            throw new IOException("expected name '" + name + "' but found '" + stored + "': " + inner.debugInfo());
        }
        return ByteTunnels.layer(inner, "named '" + name + "'");
    }
}
