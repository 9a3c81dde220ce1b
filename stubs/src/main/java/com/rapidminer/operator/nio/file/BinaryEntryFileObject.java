// Stand-in for the host's API (com.rapidminer.*): a file object over a binary repository entry.
package com.rapidminer.operator.nio.file;

import com.rapidminer.operator.OperatorException;
import com.rapidminer.repository.RepositoryLocation;

import java.io.InputStream;
import java.nio.file.Files;

public class BinaryEntryFileObject extends FileObject {

    private static final long serialVersionUID = 1L;

    private final String location;

    public BinaryEntryFileObject(RepositoryLocation location) {
        this.location = location.toString();
    }

    @Override
    public InputStream openStream() throws OperatorException {
        try {
            return Files.newInputStream(new RepositoryLocation(location).getRealPath());
        } catch (Exception e) {
            throw new OperatorException("Cannot open " + location, e);
        }
    }
}
