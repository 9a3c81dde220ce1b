// Stand-in for the host's API (com.rapidminer.*): output ports.
package com.rapidminer.operator.ports;

import com.rapidminer.operator.Operator;

public class OutputPorts extends Ports<OutputPort> {

    public OutputPorts(Operator owner, boolean inner) {
        super(owner, inner);
    }

    @Override
    protected OutputPort newPort(String name) {
        return new OutputPort(name, this);
    }
}
