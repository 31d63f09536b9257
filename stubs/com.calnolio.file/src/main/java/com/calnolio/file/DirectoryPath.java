/* Stand-in for the maker's com.calnolio.file module (see README): only what the objectbase calls. */
package com.calnolio.file;

import com.calnolio.base.io.sugar.IoIterable;
import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.BeamableParticle;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;
import com.calnolio.base.scotty.underthehood.ValueWriter;
import com.calnolio.base.superjava.DeeplyImmutable;
import com.calnolio.base.superjava.GeneratedBySuperJava;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

/** The path of a directory; equal for the same path. Beamed as its path text. */
public final class DirectoryPath implements BeamableParticle, DeeplyImmutable {
    public static final BeamInfo<DirectoryPath> BEAM_INFO = BeamInfo.of(DirectoryPath.class, 3, 3);

    private final String path;

    DirectoryPath(Path path) {
        this.path = path.toString();
    }

    Path jdkPath() {
        return Path.of(path);
    }

    public FilePath filePathOf(String name) {
        return new FilePath(jdkPath().resolve(name).normalize());
    }

    public DirectoryPath directoryPathOf(String name) {
        return new DirectoryPath(jdkPath().resolve(name).normalize());
    }

    /** The direct children, in no particular order. */
    public IoIterable<FileSystemPath> children() throws IOException {
        DirectoryStream<Path> stream = Files.newDirectoryStream(jdkPath());
        return IoIterable.<Path>of(stream, stream).map(ListedPath::new);
    }

    /** Creates it and any missing parents; an existing directory is left alone. */
    public void createIfNotExists() throws IOException {
        Files.createDirectories(jdkPath());
    }

    public boolean exists() throws IOException {
        return Files.isDirectory(jdkPath());
    }

    /** Deletes the directory with everything in it; links are deleted, not followed. */
    public void delete() throws IOException {
        Files.walkFileTree(jdkPath(), new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) throws IOException {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path directory, IOException failure) throws IOException {
                if (failure != null) {
                    throw failure;
                }
                Files.delete(directory);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    @Override
    public BeamId beamId() {
        return BEAM_INFO.beamId();
    }

    @GeneratedBySuperJava
    protected DirectoryPath(BeamableObjectReader reader) throws IOException {
        path = reader.position("path").readString();
        reader.validate(this, BEAM_INFO);
    }

    @GeneratedBySuperJava
    protected static void $write(DirectoryPath directory, ValueWriter writer) throws IOException {
        writer.writeString(directory.path);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DirectoryPath && ((DirectoryPath) o).path.equals(path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return path;
    }
}
