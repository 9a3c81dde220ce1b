// Stand-in for the host's API (com.rapidminer.*): a repository entry holding a file's bytes.
package com.rapidminer.repository;

import java.io.OutputStream;

public interface BinaryEntry {

    OutputStream openOutputStream() throws RepositoryException;

    void delete() throws RepositoryException;
}
