/* Stand-in for the maker's com.calnolio.file module (see README): only what the objectbase calls. */
package com.calnolio.file;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** The path of a file; equal for the same path. */
public final class FilePath {
    private final Path path;

    FilePath(Path path) {
        this.path = path;
    }

    Path jdkPath() {
        return path;
    }

    public String name() {
        return path.getFileName().toString();
    }

    /** Null only for a path without parent. */
    public DirectoryPath parent() {
        Path parent = path.getParent();
        return parent == null ? null : new DirectoryPath(parent);
    }

    public void delete() throws IOException {
        Files.delete(path);
    }

    /** True if it existed. */
    public boolean deleteIfExists() throws IOException {
        return Files.deleteIfExists(path);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FilePath && ((FilePath) o).path.equals(path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return path.toString();
    }
}
