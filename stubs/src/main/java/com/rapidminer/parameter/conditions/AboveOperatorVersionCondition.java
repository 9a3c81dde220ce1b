// Stand-in for the host's API (com.rapidminer.*): met while the operator's compatibility level is above
// the version.
package com.rapidminer.parameter.conditions;

import com.rapidminer.operator.Operator;
import com.rapidminer.operator.OperatorVersion;

public class AboveOperatorVersionCondition extends ParameterCondition {

    private final OperatorVersion version;

    public AboveOperatorVersionCondition(Operator operator, OperatorVersion version) {
        super(operator);
        this.version = version;
    }

    @Override
    public boolean dependencyMet() {
        return !operator.getCompatibilityLevel().isAtMost(version);
    }
}
