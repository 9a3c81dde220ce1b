// Stand-in for the host's API (com.rapidminer.*): the local files behind repository entries.
package com.rapidminer.repository.versioned;

import java.nio.file.Path;

public class FilesystemRepositoryAdapter {

    public Path getRealPath(BasicBinaryEntry entry) {
        return entry.getRealPath();
    }
}
