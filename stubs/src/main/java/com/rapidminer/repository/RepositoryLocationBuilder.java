// Stand-in for the host's API (com.rapidminer.*): builds repository locations.
package com.rapidminer.repository;

public class RepositoryLocationBuilder {

    /** The location of the relative path ("a/b") below the parent. */
    public RepositoryLocation buildFromParentLocation(RepositoryLocation parent, String childPath) throws MalformedRepositoryLocationException {
        return new RepositoryLocation(parent + "/" + childPath);
    }
}
