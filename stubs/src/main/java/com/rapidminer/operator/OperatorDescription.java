// Stand-in for the host's API (com.rapidminer.*): describes an operator; here its key is the operator's
// class name.
package com.rapidminer.operator;

public class OperatorDescription {

    private final String key;

    public OperatorDescription(String key) {
        this.key = key;
    }

    /** The default name of new operators: the last part of the key. */
    public String getName() {
        return key.substring(key.lastIndexOf('.') + 1);
    }
}
