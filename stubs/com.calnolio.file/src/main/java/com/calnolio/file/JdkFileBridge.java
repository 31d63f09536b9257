/* Stand-in for the maker's com.calnolio.file module (see README): only what the objectbase, its tests and example call. */
package com.calnolio.file;

import java.io.IOException;
import java.nio.file.Path;

/** Converts to and from java.nio paths. */
public final class JdkFileBridge {
    private JdkFileBridge() {
    }

    public static Path toJdkPath(DirectoryPath directory) throws IOException {
        return directory.jdkPath();
    }

    public static Path toJdkPath(FilePath file) {
        return file.jdkPath();
    }

    /** The absolute, normalized path; nothing needs to exist. */
    public static DirectoryPath toDirectoryPath(Path path) {
        return new DirectoryPath(path.toAbsolutePath().normalize());
    }

    /** The absolute, normalized path; nothing needs to exist. */
    public static FilePath toFilePath(Path path) {
        return new FilePath(path.toAbsolutePath().normalize());
    }
}
