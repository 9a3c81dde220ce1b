package eu.obsavo.operator.ports;

import com.rapidminer.operator.ports.InputPorts;
import com.rapidminer.operator.ports.OutputPorts;
import com.rapidminer.operator.ports.PortPairExtender;
import com.rapidminer.operator.ports.metadata.CollectionMetaData;
import com.rapidminer.operator.ports.metadata.MetaData;

/** Port pairs, started with one pair, whose metadata rule is registered with the ports' operator. */
public class ObsavoPortPairExtender extends PortPairExtender {

	private final boolean deliverCollections;

	/**
	 * @param deliverCollections whether each output is predicted as a collection of its input
	 * @param passMetaData whether the operator passes the pairs' metadata on at design time
	 */
	public ObsavoPortPairExtender(String name, InputPorts inPorts, OutputPorts outPorts, boolean deliverCollections, boolean passMetaData) {
		super(name, inPorts, outPorts);
		this.deliverCollections = deliverCollections;
		start();
		if (passMetaData) {
			inPorts.getOwner().getTransformer().addRule(makePassThroughRule());
		}
	}

	@Override
	protected MetaData transformMetaData(MetaData md) {
		return deliverCollections ? new CollectionMetaData(md) : md;
	}
}
