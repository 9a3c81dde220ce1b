// Stand-in for the host's API (com.rapidminer.*): an ordered list of IOObjects, such as a process's
// results.
package com.rapidminer.operator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class IOContainer implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<IOObject> objects;

    public IOContainer() {
        this(List.of());
    }

    public IOContainer(List<IOObject> objects) {
        this.objects = new ArrayList<>(objects);
    }

    public List<IOObject> asList() {
        return new ArrayList<>(objects);
    }

    public int size() {
        return objects.size();
    }

    public IOObject getElementAt(int index) {
        return objects.get(index);
    }
}
