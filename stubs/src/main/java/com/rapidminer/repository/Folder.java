// Stand-in for the host's API (com.rapidminer.*): a repository folder. The stand-in reads the local
// folder afresh each time, so there is nothing to refresh.
package com.rapidminer.repository;

public class Folder {

    public void refresh() throws RepositoryException {
    }
}
