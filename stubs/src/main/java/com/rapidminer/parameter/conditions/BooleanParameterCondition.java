// Stand-in for the host's API (com.rapidminer.*): met while a yes/no parameter has the given value.
package com.rapidminer.parameter.conditions;

import com.rapidminer.operator.Operator;

public class BooleanParameterCondition extends ParameterCondition {

    private final String key;
    private final boolean value;

    public BooleanParameterCondition(Operator operator, String key, boolean becomeMandatory, boolean value) {
        super(operator);
        this.key = key;
        this.value = value;
    }

    @Override
    public boolean dependencyMet() {
        return operator.getParameterAsBoolean(key) == value;
    }
}
