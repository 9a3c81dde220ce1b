// Stand-in for the host's API (com.rapidminer.*): a collection of IOObjects that travels as one.
package com.rapidminer.operator;

import java.util.ArrayList;
import java.util.List;

public class IOObjectCollection<T extends IOObject> extends AbstractIOObject {

    private static final long serialVersionUID = 1L;

    private final List<T> objects = new ArrayList<>();

    public void add(T object) {
        objects.add(object);
    }

    public List<T> getObjects() {
        return objects;
    }

    /** The element; the stand-in does not unfold nested collections. */
    public T getElement(int index, boolean unfold) {
        return objects.get(index);
    }

    /** The most specific class all elements share; IOObject for an empty or mixed collection. */
    @SuppressWarnings("unchecked")
    public Class<? extends IOObject> getElementClass(boolean unfold) {
        if (objects.isEmpty()) {
            return IOObject.class;
        }
        Class<?> common = objects.get(0).getClass();
        while (common != null && !objects.stream().allMatch(common::isInstance)) {
            common = common.getSuperclass();
        }
        return common != null && IOObject.class.isAssignableFrom(common) ? (Class<? extends IOObject>) common : IOObject.class;
    }
}
