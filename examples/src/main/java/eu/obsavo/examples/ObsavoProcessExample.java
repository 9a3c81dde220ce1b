/*
 * Builds a process in code, with a nest on a connection read from a properties file, and runs it.
 * Metadata is propagated first, so the output of each wired port is printed before any data moves.
 * The connection file and the repository property must exist before the process resolves the
 * nest's connection parameter. A run that ends in a user error prints its code and message instead
 * of ending main with a stack trace.
 */
package eu.obsavo.examples;

import com.rapidminer.Process;
import com.rapidminer.operator.ExecutionUnit;
import com.rapidminer.operator.Operator;
import com.rapidminer.operator.OperatorDescription;
import com.rapidminer.operator.UserError;
import com.rapidminer.operator.ports.metadata.CollectionMetaData;
import com.rapidminer.operator.ports.metadata.MetaData;

import eu.obsavo.ObsavoNest;
import eu.obsavo.io.hdfs.HdfsReadOperator;
import eu.obsavo.operator.meta.LoopHdfsOperator;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

/**
 * Does the host's part for the operators: a process with a nest on a connection to the local file
 * system (stored in the repository stand-in, in target/repositories) holding Read HDFS over
 * examples/loop-hdfs/input and Loop HDFS, whose inner process wires the file source to a sink. It
 * prints the predicted output, then runs the process.
 */
public class ObsavoProcessExample {

	/**
	 * Builds any operator through its public constructor that takes an OperatorDescription made
	 * from the class name; a class without that constructor fails here with NoSuchMethodException.
	 */
	static <T extends Operator> T create(Class<T> type) throws Exception {
		return type.getConstructor(OperatorDescription.class).newInstance(new OperatorDescription(type.getName()));
	}

	/**
	 * Recurses through nested collections, so a collection of collections of files prints as
	 * "collection of collection of" and then the file class's simple name.
	 */
	static String describe(MetaData md) {
		return md instanceof CollectionMetaData ? "collection of " + describe(((CollectionMetaData) md).getElementMetaData()) : md.getObjectClass().getSimpleName();
	}

	public static void main(String[] args) throws Exception {
		// Must be set before the nest resolves "//Local/local-cluster", which points at the file
		// written just below.
		System.setProperty("rapidminer.repositories", "target/repositories");
		Path connection = Paths.get("target/repositories/Local/local-cluster");
		Files.createDirectories(connection.getParent());
		// ObsavoConnectionEntry splits these keys: fs.defaultFS goes to the Hadoop configuration,
		// and the spark.* keys go to the Spark settings.
		Files.write(connection, List.of("fs.defaultFS=file:///", "spark.master=local[2]", "spark.ui.enabled=false"));

		Process process = new Process();
		ExecutionUnit main = process.getRootOperator().getSubprocess(0);
		ObsavoNest nest = create(ObsavoNest.class);
		nest.setParameter("connection", "//Local/local-cluster");
		main.addOperator(nest);
		HdfsReadOperator read = create(HdfsReadOperator.class);
		read.setParameter("HDFS path", "examples/loop-hdfs/input");
		LoopHdfsOperator loop = create(LoopHdfsOperator.class);
		nest.getSubprocess(0).addOperator(read);
		nest.getSubprocess(0).addOperator(loop);
		read.fileOutputPort.connectTo(loop.getInputPorts().getPortByName("input 1"));
		ExecutionUnit inner = loop.getSubprocess(0);
		// The inner process wires its first source straight to its first sink, so the loop's inner
		// process returns its input unchanged.
		inner.getInnerSources().getPortByName("input 1").connectTo(inner.getInnerSinks().getPortByName("output 1"));
		loop.getOutputPorts().getPortByName("output 1").connectTo(nest.getSubprocess(0).getInnerSinks().getPortByName("output 1"));
		nest.getOutputPorts().getPortByName("output 1").connectTo(main.getInnerSinks().createPort("result 1"));

		// Runs after all wiring, so that the getMetaData calls below read what this pass predicted
		// for each port.
		process.getRootOperator().transformMetaData();
		System.out.println("Read HDFS will deliver: " + describe(read.fileOutputPort.getMetaData()));
		System.out.println("Loop HDFS will deliver: " + describe(loop.getOutputPorts().getPortByName("output 1").getMetaData()));
		try {
			System.out.println("Results: " + process.run().asList());
		} catch (UserError e) {
			System.out.println("The run stopped with error " + e.getCode() + ": " + e.getMessage());
		}
	}
}
