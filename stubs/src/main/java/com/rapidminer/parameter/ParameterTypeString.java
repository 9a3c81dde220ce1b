// Stand-in for the host's API (com.rapidminer.*): a text parameter.
package com.rapidminer.parameter;

public class ParameterTypeString extends ParameterType {

    public ParameterTypeString(String key, String description) {
        this(key, description, null, false);
    }

    public ParameterTypeString(String key, String description, String defaultValue) {
        this(key, description, defaultValue, false);
    }

    public ParameterTypeString(String key, String description, String defaultValue, boolean expert) {
        super(key, description, defaultValue, true);
        setExpert(expert);
    }
}
