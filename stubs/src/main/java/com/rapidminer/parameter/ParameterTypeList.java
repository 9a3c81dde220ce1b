// Stand-in for the host's API (com.rapidminer.*): a list of key-value pairs; its text holds one
// "key=value" line a pair.
package com.rapidminer.parameter;

public class ParameterTypeList extends ParameterType {

    public ParameterTypeList(String key, String description, ParameterType keyType, ParameterType valueType, boolean expert) {
        super(key, description, null, true);
        setExpert(expert);
    }
}
