// Stand-in for the host's API (com.rapidminer.*): an error the user can mend, with its code or id and
// the values the message names.
package com.rapidminer.operator;

import java.util.Arrays;
import java.util.stream.Collectors;

public class UserError extends OperatorException {

    private static final long serialVersionUID = 1L;

    private final int code;

    public UserError(Operator operator, int code, Object... arguments) {
        this(operator, null, code, String.valueOf(code), arguments);
    }

    public UserError(Operator operator, String errorId, Object... arguments) {
        this(operator, null, -1, errorId, arguments);
    }

    public UserError(Operator operator, Throwable cause, String errorId, Object... arguments) {
        this(operator, cause, -1, errorId, arguments);
    }

    private UserError(Operator operator, Throwable cause, int code, String errorId, Object... arguments) {
        super(errorId + ": " + Arrays.stream(arguments).map(String::valueOf).collect(Collectors.joining(", ")), cause);
        this.code = code;
    }

    /** The numeric code, or -1 for an error named by an id. */
    public int getCode() {
        return code;
    }
}
