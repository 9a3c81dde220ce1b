// Stand-in for the host's API (com.rapidminer.*): what is known at design time of the data a port will
// carry: its class.
package com.rapidminer.operator.ports.metadata;

import com.rapidminer.operator.IOObject;
import com.rapidminer.operator.ports.OutputPort;

public class MetaData implements Cloneable {

    private final Class<? extends IOObject> objectClass;

    public MetaData(Class<? extends IOObject> objectClass) {
        this.objectClass = objectClass;
    }

    public Class<? extends IOObject> getObjectClass() {
        return objectClass;
    }

    /** Notes the port that generated or passed on this metadata; the stand-in shows no history, so keeps none. */
    public void addToHistory(OutputPort port) {
    }

    @Override
    public MetaData clone() {
        try {
            return (MetaData) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
