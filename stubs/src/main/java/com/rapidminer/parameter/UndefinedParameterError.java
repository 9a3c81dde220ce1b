// Stand-in for the host's API (com.rapidminer.*): a parameter that must be set is not.
package com.rapidminer.parameter;

import com.rapidminer.operator.UserError;

public class UndefinedParameterError extends UserError {

    private static final long serialVersionUID = 1L;

    public UndefinedParameterError(String key) {
        super(null, "undefined_parameter", key);
    }
}
