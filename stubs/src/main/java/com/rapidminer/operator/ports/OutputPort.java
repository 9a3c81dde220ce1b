// Stand-in for the host's API (com.rapidminer.*): a port that delivers data to the input port it is
// connected to.
package com.rapidminer.operator.ports;

import com.rapidminer.operator.IOObject;
import com.rapidminer.operator.ports.metadata.MetaData;

public class OutputPort extends Port {

    private InputPort destination;

    public OutputPort(String name, Ports<?> ports) {
        super(name, ports);
    }

    /** Connects to the input port, replacing either side's former connection. */
    public void connectTo(InputPort inputPort) {
        if (inputPort.getSource() != null) {
            inputPort.getSource().destination = null;
        }
        destination = inputPort;
        inputPort.setSource(this);
        getPorts().connectionChanged();
        inputPort.getPorts().connectionChanged();
    }

    public InputPort getDestination() {
        return destination;
    }

    @Override
    public boolean isConnected() {
        return destination != null;
    }

    public void deliver(IOObject object) {
        data = object;
        if (destination != null) {
            destination.receive(object);
        }
    }

    public void deliverMD(MetaData md) {
        metaData = md;
        if (destination != null) {
            destination.receiveMD(md);
        }
    }
}
