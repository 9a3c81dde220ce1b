// Stand-in for the host's API (com.rapidminer.*): a choice of one category; its value is the index.
package com.rapidminer.parameter;

import java.util.Arrays;

public class ParameterTypeCategory extends ParameterType {

    private final String[] categories;

    public ParameterTypeCategory(String key, String description, String[] categories, int defaultIndex, boolean expert) {
        super(key, description, defaultIndex, true);
        this.categories = categories;
        setExpert(expert);
    }

    /** The index of a category given by its name or index. */
    public int getIndex(String value) {
        int index = Arrays.asList(categories).indexOf(value);
        return index >= 0 ? index : Integer.parseInt(value);
    }
}
