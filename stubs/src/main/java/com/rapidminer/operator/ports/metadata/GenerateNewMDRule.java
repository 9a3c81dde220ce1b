// Stand-in for the host's API (com.rapidminer.*): a rule that delivers new metadata of a class to an
// output port.
package com.rapidminer.operator.ports.metadata;

import com.rapidminer.operator.IOObject;
import com.rapidminer.operator.ports.OutputPort;

public class GenerateNewMDRule implements MDTransformationRule {

    private final OutputPort outputPort;
    private final Class<? extends IOObject> objectClass;

    public GenerateNewMDRule(OutputPort outputPort, Class<? extends IOObject> objectClass) {
        this.outputPort = outputPort;
        this.objectClass = objectClass;
    }

    @Override
    public void transformMD() {
        outputPort.deliverMD(new MetaData(objectClass));
    }
}
