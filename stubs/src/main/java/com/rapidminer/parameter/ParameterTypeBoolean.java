// Stand-in for the host's API (com.rapidminer.*): a yes/no parameter.
package com.rapidminer.parameter;

public class ParameterTypeBoolean extends ParameterType {

    public ParameterTypeBoolean(String key, String description, boolean defaultValue, boolean expert) {
        super(key, description, defaultValue, true);
        setExpert(expert);
    }
}
