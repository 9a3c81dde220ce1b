// Stand-in for the host's API (com.rapidminer.*): a text, offered from a list of values.
package com.rapidminer.parameter;

public class ParameterTypeStringCategory extends ParameterType {

    public ParameterTypeStringCategory(String key, String description, String[] values) {
        super(key, description, null, false);
    }
}
