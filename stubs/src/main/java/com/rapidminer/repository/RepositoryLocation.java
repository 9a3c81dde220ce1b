// Stand-in for the host's API (com.rapidminer.*): an absolute repository location,
// "//REPOSITORY/folder/entry". The stand-in keeps each repository in a local folder of the same name
// below the folder the system property "rapidminer.repositories" names (default
// ~/.RapidMiner/repositories).
package com.rapidminer.repository;

import com.rapidminer.operator.Operator;
import com.rapidminer.repository.versioned.BasicBinaryEntry;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class RepositoryLocation {

    private final String location;

    public RepositoryLocation(String location) throws MalformedRepositoryLocationException {
        if (!location.startsWith("//") || location.length() < 3) {
            throw new MalformedRepositoryLocationException("Not an absolute repository location: " + location);
        }
        this.location = location.endsWith("/") ? location.substring(0, location.length() - 1) : location;
    }

    /** The location named by the text; the stand-in knows absolute locations only. */
    public static RepositoryLocation getRepositoryLocationData(String location, Operator operator, Class<?> entryType)
            throws MalformedRepositoryLocationException {
        return new RepositoryLocation(location);
    }

    /** The local file or folder behind the location. */
    public Path getRealPath() {
        return Paths.get(System.getProperty("rapidminer.repositories", System.getProperty("user.home") + "/.RapidMiner/repositories"),
                location.substring(2));
    }

    /** The folder at the location, or null. */
    public Folder locateFolder() throws RepositoryException {
        return Files.isDirectory(getRealPath()) ? new Folder() : null;
    }

    /** The entry at the location, or null. */
    public BasicBinaryEntry locateData() throws RepositoryException {
        return Files.isRegularFile(getRealPath()) ? new BasicBinaryEntry(getRealPath()) : null;
    }

    @Override
    public String toString() {
        return location;
    }
}
