/* Stand-in for the maker's com.calnolio.file module (see README): only what the objectbase calls. */
package com.calnolio.file;

import java.io.IOException;

/** Decides whether a directory is emptied once it is locked. */
@FunctionalInterface
public interface ShallClearDirectoryCallback {
    boolean shallClearDirectory(DirectoryPath directory) throws IOException;
}
