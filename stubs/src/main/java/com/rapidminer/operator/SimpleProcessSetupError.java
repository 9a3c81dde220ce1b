// Stand-in for the host's API (com.rapidminer.*): a setup error named by a message key and its values.
package com.rapidminer.operator;

import com.rapidminer.operator.ports.PortOwner;

public class SimpleProcessSetupError implements ProcessSetupError {

    private final Severity severity;

    public SimpleProcessSetupError(Severity severity, PortOwner owner, String messageKey, Object... arguments) {
        this.severity = severity;
    }

    @Override
    public Severity getSeverity() {
        return severity;
    }
}
