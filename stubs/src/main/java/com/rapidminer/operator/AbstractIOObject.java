// Stand-in for the host's API (com.rapidminer.*): the common base of IOObjects, holding annotations.
package com.rapidminer.operator;

public abstract class AbstractIOObject implements IOObject {

    private static final long serialVersionUID = 1L;

    private final Annotations annotations = new Annotations();

    @Override
    public Annotations getAnnotations() {
        return annotations;
    }
}
