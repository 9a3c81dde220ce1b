// Stand-in for the host's API (com.rapidminer.*): a port that receives data from the output port
// connected to it.
package com.rapidminer.operator.ports;

import com.rapidminer.operator.IOObject;
import com.rapidminer.operator.UserError;
import com.rapidminer.operator.ports.metadata.MetaData;

public class InputPort extends Port {

    private OutputPort source;

    public InputPort(String name, Ports<?> ports) {
        super(name, ports);
    }

    public OutputPort getSource() {
        return source;
    }

    void setSource(OutputPort source) {
        this.source = source;
    }

    @Override
    public boolean isConnected() {
        return source != null;
    }

    public void receive(IOObject object) {
        data = object;
    }

    public void receiveMD(MetaData md) {
        metaData = md;
    }

    /** The data as the class; an error when there is none or it is of another class. */
    public <T extends IOObject> T getData(Class<T> type) throws UserError {
        if (!type.isInstance(data)) {
            throw new UserError(getPorts().getOwner(), 122, type.getSimpleName(), getName());
        }
        return type.cast(data);
    }
}
