// Stand-in for the host's API (com.rapidminer.*): a condition under which a parameter is shown.
package com.rapidminer.parameter.conditions;

import com.rapidminer.operator.Operator;

public abstract class ParameterCondition {

    protected final Operator operator;

    protected ParameterCondition(Operator operator) {
        this.operator = operator;
    }

    public abstract boolean dependencyMet();
}
