// Stand-in for the host's API (com.rapidminer.*): the breakpoint positions of an operator.
package com.rapidminer;

public interface BreakpointListener {

    int BREAKPOINT_BEFORE = 0;
    int BREAKPOINT_AFTER = 1;
}
