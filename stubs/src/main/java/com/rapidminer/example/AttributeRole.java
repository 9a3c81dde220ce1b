// Stand-in for the host's API (com.rapidminer.*): an attribute with its role in an example set.
package com.rapidminer.example;

import java.io.Serializable;

public class AttributeRole implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Attribute attribute;
    private final String specialName;

    /** A null special name makes a regular attribute. */
    public AttributeRole(Attribute attribute, String specialName) {
        this.attribute = attribute;
        this.specialName = specialName;
    }

    public Attribute getAttribute() {
        return attribute;
    }

    public String getSpecialName() {
        return specialName;
    }

    public boolean isSpecial() {
        return specialName != null;
    }
}
