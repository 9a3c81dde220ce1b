// Stand-in for the host's API (com.rapidminer.*): a whole number in a range.
package com.rapidminer.parameter;

public class ParameterTypeInt extends ParameterType {

    public ParameterTypeInt(String key, String description, int min, int max, boolean optional) {
        super(key, description, null, optional);
    }

    public ParameterTypeInt(String key, String description, int min, int max, int defaultValue, boolean expert) {
        super(key, description, defaultValue, true);
        setExpert(expert);
    }
}
