// Stand-in for the host's API (com.rapidminer.*): input ports.
package com.rapidminer.operator.ports;

import com.rapidminer.operator.IOContainer;
import com.rapidminer.operator.IOObject;
import com.rapidminer.operator.Operator;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class InputPorts extends Ports<InputPort> {

    public InputPorts(Operator owner, boolean inner) {
        super(owner, inner);
    }

    @Override
    protected InputPort newPort(String name) {
        return new InputPort(name, this);
    }

    /** The data of the ports, in port order, leaving out ports without data. */
    public IOContainer createIOContainer(boolean onlyConnected) {
        List<IOObject> objects = getAllPorts().stream().filter(port -> !onlyConnected || port.isConnected())
                .map(Port::getRawData).filter(Objects::nonNull).collect(Collectors.toList());
        return new IOContainer(objects);
    }
}
