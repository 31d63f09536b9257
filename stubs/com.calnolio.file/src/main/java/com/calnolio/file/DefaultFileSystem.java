/* Stand-in for the maker's com.calnolio.file module (see README): only what the objectbase calls. */
package com.calnolio.file;

/** The file system of this machine. */
public final class DefaultFileSystem {
    private DefaultFileSystem() {
    }

    public static DirectoryPath tempDir() {
        throw new UnsupportedOperationException();
    }
}
