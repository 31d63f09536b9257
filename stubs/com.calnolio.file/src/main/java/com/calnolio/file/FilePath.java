/* Stand-in for the maker's com.calnolio.file module (see README): only what the objectbase calls. */
package com.calnolio.file;

import java.io.IOException;

/** The path of a file; equal for the same path. */
public final class FilePath {
    public String name() {
        throw new UnsupportedOperationException();
    }

    public DirectoryPath parent() {
        throw new UnsupportedOperationException();
    }

    public void delete() throws IOException {
        throw new UnsupportedOperationException();
    }

    public boolean deleteIfExists() throws IOException {
        throw new UnsupportedOperationException();
    }
}
