// Stand-in for the host's API (com.rapidminer.*): a setup error named by a message key and its values.
package com.rapidminer.operator;

import com.rapidminer.operator.ports.PortOwner;

import java.util.Arrays;

public class SimpleProcessSetupError implements ProcessSetupError {

    private final Severity severity;
    private final String message;

    public SimpleProcessSetupError(Severity severity, PortOwner owner, String messageKey, Object... arguments) {
        this.severity = severity;
        this.message = owner.getOperator().getName() + ": " + messageKey + " " + Arrays.toString(arguments);
    }

    @Override
    public Severity getSeverity() {
        return severity;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
