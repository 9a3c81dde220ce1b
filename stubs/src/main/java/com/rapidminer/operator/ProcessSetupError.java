// Stand-in for the host's API (com.rapidminer.*): a problem of the process design, shown before a run.
package com.rapidminer.operator;

public interface ProcessSetupError {

    enum Severity {
        INFORMATION, WARNING, ERROR
    }

    Severity getSeverity();
}
