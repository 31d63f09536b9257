/* Stand-in for the maker's com.calnolio.file module (see README): only what the objectbase calls. */
package com.calnolio.file;

import java.io.IOException;

/** An entry of a directory listing. */
public interface FileSystemPath {
    /** The last path segment. */
    String name();

    boolean isExistingDirectory() throws IOException;

    DirectoryPath toExistingDirectoryPath() throws IOException;

    FilePath toExistingFilePath() throws IOException;
}
