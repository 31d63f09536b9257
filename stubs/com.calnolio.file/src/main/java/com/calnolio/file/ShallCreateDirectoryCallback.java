/* Stand-in for the maker's com.calnolio.file module (see README): only what the objectbase calls. */
package com.calnolio.file;

import java.io.IOException;

/** Decides whether a missing directory is created. */
@FunctionalInterface
public interface ShallCreateDirectoryCallback {
    ShallCreateDirectoryCallback CREATE = directory -> true;

    boolean shallCreateDirectory(DirectoryPath directory) throws IOException;
}
