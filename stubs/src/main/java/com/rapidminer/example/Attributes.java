// Stand-in for the host's API (com.rapidminer.*): the attributes of an example set and their roles.
package com.rapidminer.example;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

/** Regular and special attributes; iterating gives the regular ones. */
public class Attributes implements Iterable<Attribute>, Serializable {

    private static final long serialVersionUID = 1L;

    public static final String LABEL_NAME = "label";
    public static final String PREDICTION_NAME = "prediction";
    public static final String CLUSTER_NAME = "cluster";
    public static final String CONFIDENCE_NAME = "confidence";

    private final List<AttributeRole> roles = new ArrayList<>();

    public void addRegular(Attribute attribute) {
        roles.add(new AttributeRole(attribute, null));
    }

    /** Gives the attribute the special role; an attribute that held the role before is removed. */
    public void setSpecialAttribute(Attribute attribute, String specialName) {
        roles.removeIf(role -> role.getAttribute() == attribute || specialName.equals(role.getSpecialName()));
        roles.add(new AttributeRole(attribute, specialName));
    }

    public Attribute getSpecial(String specialName) {
        return find(role -> specialName.equals(role.getSpecialName()));
    }

    /** The attribute of the given name, regular or special, or null. */
    public Attribute get(String name) {
        return find(role -> role.getAttribute().getName().equals(name));
    }

    private Attribute find(Predicate<AttributeRole> condition) {
        return roles.stream().filter(condition).map(AttributeRole::getAttribute).findFirst().orElse(null);
    }

    public Attribute getLabel() {
        return getSpecial(LABEL_NAME);
    }

    public Attribute getPredictedLabel() {
        return getSpecial(PREDICTION_NAME);
    }

    public Attribute getCluster() {
        return getSpecial(CLUSTER_NAME);
    }

    public Iterator<AttributeRole> allAttributeRoles() {
        return new ArrayList<>(roles).iterator();
    }

    public Iterator<Attribute> allAttributes() {
        return roles.stream().map(AttributeRole::getAttribute).iterator();
    }

    public Iterator<AttributeRole> specialAttributes() {
        return roles.stream().filter(AttributeRole::isSpecial).iterator();
    }

    @Override
    public Iterator<Attribute> iterator() {
        return roles.stream().filter(role -> !role.isSpecial()).map(AttributeRole::getAttribute).iterator();
    }

    public int allSize() {
        return roles.size();
    }
}
