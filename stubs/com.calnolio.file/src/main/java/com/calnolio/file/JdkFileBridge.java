/* Stand-in for the maker's com.calnolio.file module (see README): only what the objectbase calls. */
package com.calnolio.file;

import java.io.IOException;
import java.nio.file.Path;

/** Converts to and from java.nio paths. */
public final class JdkFileBridge {
    private JdkFileBridge() {
    }

    public static Path toJdkPath(DirectoryPath directory) throws IOException {
        throw new UnsupportedOperationException();
    }
}
