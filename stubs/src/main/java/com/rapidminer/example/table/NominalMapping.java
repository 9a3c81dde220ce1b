// Stand-in for the host's API (com.rapidminer.*): the values of a nominal attribute and their indices.
package com.rapidminer.example.table;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class NominalMapping implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<String> values = new ArrayList<>();

    /** The index of the value, added to the mapping when it is new. */
    public int mapString(String value) {
        int index = values.indexOf(value);
        if (index < 0) {
            values.add(value);
            index = values.size() - 1;
        }
        return index;
    }

    public String mapIndex(int index) {
        return values.get(index);
    }
}
