// Stand-in for the host's API (com.rapidminer.*): a local folder.
package com.rapidminer.parameter;

public class ParameterTypeDirectory extends ParameterType {

    public ParameterTypeDirectory(String key, String description, boolean optional) {
        super(key, description, null, optional);
    }
}
