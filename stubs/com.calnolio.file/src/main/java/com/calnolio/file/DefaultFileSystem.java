/* Stand-in for the maker's com.calnolio.file module (see README): only what the objectbase calls. */
package com.calnolio.file;

import java.nio.file.Path;

/** The file system of this machine. */
public final class DefaultFileSystem {
    private DefaultFileSystem() {
    }

    /** The directory of java.io.tmpdir. */
    public static DirectoryPath tempDir() {
        return JdkFileBridge.toDirectoryPath(Path.of(System.getProperty("java.io.tmpdir")));
    }
}
