/* Stand-in for the maker's com.calnolio.file module (see README): only what the objectbase calls. */
package com.calnolio.file;

import java.io.IOException;

/** Decides what happens when a file to create exists or can't be accessed. */
public interface ShallOverwriteFileCallback {
    /** Refuses to overwrite. */
    ShallOverwriteFileCallback THROW_IO_EXCEPTION = new ShallOverwriteFileCallback() {
        @Override
        public boolean shallOverwrite(FilePath file) throws IOException {
            throw new IOException("file exists: " + file);
        }

        @Override
        public boolean shallRetryAccess() {
            return false;
        }
    };

    boolean shallOverwrite(FilePath file) throws IOException;

    boolean shallRetryAccess();
}
