// Stand-in for the host's API (com.rapidminer.*): a port of an operator or, on the inner side, of a
// sub-process; it holds the data (and metadata) that last reached it.
package com.rapidminer.operator.ports;

import com.rapidminer.operator.IOObject;
import com.rapidminer.operator.ports.metadata.MetaData;

public abstract class Port {

    private final String name;
    private final Ports<?> ports;
    protected IOObject data;
    protected MetaData metaData;

    protected Port(String name, Ports<?> ports) {
        this.name = name;
        this.ports = ports;
    }

    public String getName() {
        return name;
    }

    public Ports<?> getPorts() {
        return ports;
    }

    public abstract boolean isConnected();

    public IOObject getRawData() {
        return data;
    }

    public IOObject getAnyDataOrNull() {
        return data;
    }

    public MetaData getMetaData() {
        return metaData;
    }
}
