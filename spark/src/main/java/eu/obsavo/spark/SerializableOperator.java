package eu.obsavo.spark;

import com.rapidminer.Process;
import com.rapidminer.operator.Operator;

import java.io.Serializable;

/** A process in the host's process text form, sent to the executors and restored there. */
public class SerializableOperator implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String xml;

	public SerializableOperator(String xml) {
		this.xml = xml;
	}

	/** A new process read from the text; its root operator. */
	public Operator restore() throws Exception {
		return new Process(xml).getRootOperator();
	}
}
