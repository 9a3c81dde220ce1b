// Stand-in for the host's API (com.rapidminer.*): met while a category parameter has one of the given
// indices.
package com.rapidminer.parameter.conditions;

import com.rapidminer.operator.Operator;
import com.rapidminer.parameter.UndefinedParameterError;

import java.util.Arrays;

public class EqualTypeCondition extends ParameterCondition {

    private final String key;
    private final int[] types;

    public EqualTypeCondition(Operator operator, String key, String[] options, boolean becomeMandatory, int... types) {
        super(operator);
        this.key = key;
        this.types = types;
    }

    @Override
    public boolean dependencyMet() {
        try {
            int index = operator.getParameterAsInt(key);
            return Arrays.stream(types).anyMatch(type -> type == index);
        } catch (UndefinedParameterError e) {
            return false;
        }
    }
}
