// Stand-in for the host's API (com.rapidminer.*): a text that is no repository location (unchecked).
package com.rapidminer.repository;

public class MalformedRepositoryLocationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public MalformedRepositoryLocationException(String message) {
        super(message);
    }
}
