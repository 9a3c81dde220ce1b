// Stand-in for the host's API (com.rapidminer.*): a binary entry of a repository kept in a local folder.
package com.rapidminer.repository.versioned;

import com.rapidminer.repository.BinaryEntry;
import com.rapidminer.repository.RepositoryException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

public class BasicBinaryEntry implements BinaryEntry {

    private final Path realPath;

    public BasicBinaryEntry(Path realPath) {
        this.realPath = realPath;
    }

    public String getName() {
        return realPath.getFileName().toString();
    }

    public long getSize() {
        return realPath.toFile().length();
    }

    /** The last modification time in milliseconds. */
    public long getDate() {
        return realPath.toFile().lastModified();
    }

    public FilesystemRepositoryAdapter getRepositoryAdapter() {
        return new FilesystemRepositoryAdapter();
    }

    Path getRealPath() {
        return realPath;
    }

    @Override
    public OutputStream openOutputStream() throws RepositoryException {
        try {
            return Files.newOutputStream(realPath);
        } catch (IOException e) {
            throw new RepositoryException("Cannot write " + realPath, e);
        }
    }

    @Override
    public void delete() throws RepositoryException {
        try {
            Files.deleteIfExists(realPath);
        } catch (IOException e) {
            throw new RepositoryException("Cannot delete " + realPath, e);
        }
    }
}
