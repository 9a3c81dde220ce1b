package eu.obsavo.spark.processrunner;

import com.rapidminer.example.ExampleSet;
import com.rapidminer.operator.IOObject;

public final class ProcessRunner {

	private ProcessRunner() {
	}

	/** The object as an example set, or null if it is none. */
	public static ExampleSet asExampleSetOrNull(IOObject object) {
		return object instanceof ExampleSet ? (ExampleSet) object : null;
	}
}
