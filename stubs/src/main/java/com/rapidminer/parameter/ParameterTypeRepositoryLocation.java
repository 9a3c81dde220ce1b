// Stand-in for the host's API (com.rapidminer.*): an entry or folder of the repository.
package com.rapidminer.parameter;

public class ParameterTypeRepositoryLocation extends ParameterType {

    public ParameterTypeRepositoryLocation(String key, String description, boolean allowEntries, boolean allowFolders,
            boolean allowAbsoluteEntries, boolean optional, boolean enforceValidName, boolean onlyWriteable) {
        super(key, description, null, optional);
    }
}
