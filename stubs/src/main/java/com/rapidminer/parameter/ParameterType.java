// Stand-in for the host's API (com.rapidminer.*): the type of an operator parameter: key, default,
// whether it may stay unset, and the conditions under which it is shown.
package com.rapidminer.parameter;

import com.rapidminer.parameter.conditions.ParameterCondition;

import java.util.ArrayList;
import java.util.List;

public abstract class ParameterType {

    private final String key;
    private final String defaultValue;
    private boolean optional;
    private boolean expert;
    private final List<ParameterCondition> conditions = new ArrayList<>();

    protected ParameterType(String key, String description, Object defaultValue, boolean optional) {
        this.key = key;
        this.defaultValue = defaultValue == null ? null : String.valueOf(defaultValue);
        this.optional = optional;
    }

    public String getKey() {
        return key;
    }

    /** The default as the parameter's text, or null. */
    public String getDefaultValue() {
        return defaultValue;
    }

    public boolean isOptional() {
        return optional;
    }

    public void setOptional(boolean optional) {
        this.optional = optional;
    }

    public void setExpert(boolean expert) {
        this.expert = expert;
    }

    public void registerDependencyCondition(ParameterCondition condition) {
        conditions.add(condition);
    }

    /** Hidden while one of its conditions is not met. */
    public boolean isHidden() {
        return conditions.stream().anyMatch(condition -> !condition.dependencyMet());
    }
}
