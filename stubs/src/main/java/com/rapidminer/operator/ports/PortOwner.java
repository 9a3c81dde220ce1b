// Stand-in for the host's API (com.rapidminer.*): what owns ports, named in setup errors.
package com.rapidminer.operator.ports;

import com.rapidminer.operator.Operator;

public interface PortOwner {

    Operator getOperator();
}
