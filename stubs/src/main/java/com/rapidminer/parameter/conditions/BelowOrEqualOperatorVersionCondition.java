// Stand-in for the host's API (com.rapidminer.*): met while the operator's compatibility level is at most
// the version.
package com.rapidminer.parameter.conditions;

import com.rapidminer.operator.Operator;
import com.rapidminer.operator.OperatorVersion;

public class BelowOrEqualOperatorVersionCondition extends ParameterCondition {

    private final OperatorVersion version;

    public BelowOrEqualOperatorVersionCondition(Operator operator, OperatorVersion version) {
        super(operator);
        this.version = version;
    }

    @Override
    public boolean dependencyMet() {
        return operator.getCompatibilityLevel().isAtMost(version);
    }
}
