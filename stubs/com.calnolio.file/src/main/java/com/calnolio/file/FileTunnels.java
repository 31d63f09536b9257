/* Stand-in for the maker's com.calnolio.file module (see README): only what the objectbase calls. */
package com.calnolio.file;

import com.calnolio.base.io.OpenTunnelFailedException;
import com.calnolio.base.io.bytes.RRandomAccessByteTunnel;
import com.calnolio.base.io.bytes.WRandomAccessByteTunnel;

import java.io.IOException;

/** Byte tunnels over files. */
public final class FileTunnels {
    private FileTunnels() {
    }

    /** Creates the file; an existing one is overwritten only if the callback agrees. */
    public static WRandomAccessByteTunnel create(FilePath file, ShallOverwriteFileCallback callback) throws OpenTunnelFailedException {
        throw new UnsupportedOperationException();
    }

    public static RRandomAccessByteTunnel read(FilePath file) throws IOException {
        throw new UnsupportedOperationException();
    }
}
