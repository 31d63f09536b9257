/* Stand-in for the maker's com.calnolio.file module (see README): the entries DirectoryPath.children() lists. */
package com.calnolio.file;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.NotDirectoryException;
import java.nio.file.Path;

/** A child of a directory as found when listing it; links are not followed. */
final class ListedPath implements FileSystemPath {
    private final Path path;

    ListedPath(Path path) {
        this.path = path;
    }

    @Override
    public String name() {
        return path.getFileName().toString();
    }

    @Override
    public boolean isExistingDirectory() {
        return Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS);
    }

    @Override
    public DirectoryPath toExistingDirectoryPath() throws IOException {
        if (!isExistingDirectory()) {
            throw new NotDirectoryException(path.toString());
        }
        return new DirectoryPath(path);
    }

    /** Anything that exists and is not a directory, e.g. a file or a link. */
    @Override
    public FilePath toExistingFilePath() throws IOException {
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
            throw new NoSuchFileException(path.toString());
        }
        if (isExistingDirectory()) {
            throw new IOException("is a directory: " + path);
        }
        return new FilePath(path);
    }

    @Override
    public String toString() {
        return path.toString();
    }
}
