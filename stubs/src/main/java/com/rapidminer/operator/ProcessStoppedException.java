// Stand-in for the host's API (com.rapidminer.*): thrown where an operator sees that its process was
// stopped.
package com.rapidminer.operator;

public class ProcessStoppedException extends OperatorException {

    private static final long serialVersionUID = 1L;

    public ProcessStoppedException() {
        super("Process stopped");
    }
}
