// Stand-in for the host's API (com.rapidminer.*): a repository could not be read or written.
package com.rapidminer.repository;

public class RepositoryException extends Exception {

    private static final long serialVersionUID = 1L;

    public RepositoryException(String message, Throwable cause) {
        super(message, cause);
    }
}
