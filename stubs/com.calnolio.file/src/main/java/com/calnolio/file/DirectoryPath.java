/* Stand-in for the maker's com.calnolio.file module (see README): only what the objectbase calls. */
package com.calnolio.file;

import com.calnolio.base.io.sugar.IoIterable;
import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.BeamableParticle;

import java.io.IOException;

/** The path of a directory; equal for the same path. */
public final class DirectoryPath implements BeamableParticle {
    public static final BeamInfo<DirectoryPath> BEAM_INFO = BeamInfo.of(DirectoryPath.class, 3, 3);

    public FilePath filePathOf(String name) {
        throw new UnsupportedOperationException();
    }

    public DirectoryPath directoryPathOf(String name) {
        throw new UnsupportedOperationException();
    }

    /** The direct children. */
    public IoIterable<FileSystemPath> children() throws IOException {
        throw new UnsupportedOperationException();
    }

    public void createIfNotExists() throws IOException {
        throw new UnsupportedOperationException();
    }

    public boolean exists() throws IOException {
        throw new UnsupportedOperationException();
    }

    /** Deletes the directory with everything in it. */
    public void delete() throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public BeamId beamId() {
        return BEAM_INFO.beamId();
    }
}
