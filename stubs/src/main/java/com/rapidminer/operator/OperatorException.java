// Stand-in for the host's API (com.rapidminer.*): the checked error of operators and models.
package com.rapidminer.operator;

public class OperatorException extends Exception {

    private static final long serialVersionUID = 1L;

    public OperatorException(String message) {
        super(message);
    }

    public OperatorException(String message, Throwable cause) {
        super(message, cause);
    }
}
