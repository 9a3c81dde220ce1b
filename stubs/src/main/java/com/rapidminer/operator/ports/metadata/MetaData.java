// Stand-in for the host's API (com.rapidminer.*): what is known at design time of the data a port will
// carry: its class.
package com.rapidminer.operator.ports.metadata;

import com.rapidminer.operator.IOObject;
import com.rapidminer.operator.ports.OutputPort;

import java.util.ArrayList;
import java.util.List;

public class MetaData implements Cloneable {

    private final Class<? extends IOObject> objectClass;
    private List<OutputPort> history = new ArrayList<>();

    public MetaData(Class<? extends IOObject> objectClass) {
        this.objectClass = objectClass;
    }

    public Class<? extends IOObject> getObjectClass() {
        return objectClass;
    }

    /** Notes the port that generated or passed on this metadata. */
    public void addToHistory(OutputPort port) {
        history.add(port);
    }

    @Override
    public MetaData clone() {
        try {
            MetaData clone = (MetaData) super.clone();
            clone.history = new ArrayList<>(history);
            return clone;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
