package eu.obsavo.operator.ports;

import com.rapidminer.operator.ports.InputPorts;
import com.rapidminer.operator.ports.OutputPorts;
import com.rapidminer.operator.ports.PortPairExtender;

/** Port pairs, started with one pair, whose metadata rule is registered with the ports' operator. */
public class ObsavoPortPairExtender extends PortPairExtender {

    /**
     * @param deliverCollections whether each output would be predicted as a collection of its input;
     *            not acted on, as no caller asks for it
     * @param passMetaData whether the operator passes the pairs' metadata on at design time
     */
    public ObsavoPortPairExtender(String name, InputPorts inPorts, OutputPorts outPorts, boolean deliverCollections, boolean passMetaData) {
        super(name, inPorts, outPorts);
        start();
        if (passMetaData) {
            inPorts.getOwner().getTransformer().addRule(makePassThroughRule());
        }
    }
}
