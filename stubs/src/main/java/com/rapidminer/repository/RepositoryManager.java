// Stand-in for the host's API (com.rapidminer.*): the repositories.
package com.rapidminer.repository;

import com.rapidminer.repository.versioned.BasicBinaryEntry;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class RepositoryManager {

    private static final RepositoryManager INSTANCE = new RepositoryManager();

    private RepositoryManager() {
    }

    public static RepositoryManager getInstance(RepositoryAccessor accessor) {
        return INSTANCE;
    }

    /** The binary entry at the location, created empty (with its folders) when missing. */
    public BinaryEntry getOrCreateBinaryEntry(RepositoryLocation location) throws RepositoryException {
        Path path = location.getRealPath();
        try {
            Files.createDirectories(path.getParent());
            if (!Files.exists(path)) {
                Files.createFile(path);
            }
        } catch (IOException e) {
            throw new RepositoryException("Cannot create " + location, e);
        }
        return new BasicBinaryEntry(path);
    }
}
