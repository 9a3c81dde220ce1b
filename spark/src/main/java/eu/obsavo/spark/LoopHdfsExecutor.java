/*
 * Runs a serialized RapidMiner process on one input file inside a Spark task and returns its
 * outputs, macros and captured log records as a PartitionResult. runOnPartition adds the partition
 * and task macros, creates a PartitionLogHandler and calls runProcess. runProcess initializes
 * RapidMiner at most once per JVM under initLock, then restores the process from XML. It hands a
 * local copy of the HDFS file and the parent's IO objects to the inner ports, executes the
 * subprocess and converts the outputs for serialization. The inheritable partitionID thread-local
 * holds the current path so the handler can tag records, and the finally block removes the handler
 * from the root logger on every outcome.
 */
package eu.obsavo.spark;

import static eu.obsavo.spark.LoopHdfsCommon.debug;

import com.rapidminer.BreakpointListener;
import com.rapidminer.MacroHandler;
import com.rapidminer.RapidMiner;
import com.rapidminer.adaption.belt.IOTable;
import com.rapidminer.belt.table.BeltConverter;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.example.table.internal.ColumnarExampleTable;
import com.rapidminer.license.LicenseConstants;
import com.rapidminer.license.LicenseManagerRegistry;
import com.rapidminer.license.internal.DefaultLicenseManager;
import com.rapidminer.license.location.LicenseLoadingException;
import com.rapidminer.license.location.LicenseLocation;
import com.rapidminer.license.location.LicenseStoringException;
import com.rapidminer.license.product.Constraint;
import com.rapidminer.license.product.DefaultProduct;
import com.rapidminer.license.product.Product;
import com.rapidminer.operator.ExecutionUnit;
import com.rapidminer.operator.IOContainer;
import com.rapidminer.operator.IOObject;
import com.rapidminer.operator.IOObjectCollection;
import com.rapidminer.operator.Operator;
import com.rapidminer.operator.ProcessRootOperator;
import com.rapidminer.operator.nio.file.SimpleFileObject;
import com.rapidminer.operator.ports.OutputPort;
import com.rapidminer.operator.ports.Port;
import com.rapidminer.settings.Settings;
import com.rapidminer.tools.LogService;
import com.rapidminer.tools.ParameterService;
import com.rapidminer.tools.plugin.Plugin;

import eu.obsavo.spark.LoopHdfsCommon.PartitionResult;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.Serializable;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.spark.TaskContext;

import scala.Tuple2;

/**
 * Holds only static members, so the product, license, init lock and thread-local are shared by
 * every task run in the same executor JVM.
 */
public class LoopHdfsExecutor implements Serializable {

	/**
	 * Returned unchanged as the only entry by the license location passed to RapidMiner.init; it
	 * is used as it stands.
	 */
	private static final String LICENSE = "H4sIAAAAAAAAAF2RXXOiMBSG/0qHW2pVRIHOdGYMU4WFUzXwhzsNCSHVKXnS8I7/zDg7v4N4+5te4Q2B9NNMoMjqiTe4NTUK9QdYv/QRF8508U3r92RMQYB6heaFV7KS5gpmd8QBI8nwDf+RhvEw3PTZuxAQVey9SjtT+/IsUiaJfzp8kfIREqwb097KBRWk3gPkiGzViF+oQUkA5TXPQcQoyWKpSEjnuSfVClz50F2+M76ISK3hO6OOOU9eX/ILSNmpLw7s1owEe4zX2CCptEiIByAe9qBWikyBm1gfa6a/n6jLB2OUaBW3GQ692IbzNjGgW6gg1qd0D8QI7Q4tuP78XIFNZlDt+DS96WGP4+gK7FR4ssmRHRP7NTq82iiFlguf4+JfkgZqhTGUURRnA43koGZDUT/rDEd8tkSdu3rMC2AJw8bQ9FFaEJdI0KgvB6UgQRKr0mDqdw/2KO5VspkJ93bIeRXVD5a9U1FZ1A145o98KQkALwTKZnVkXyV9U0+a+jvv8T5vsuJdsNaxzVMxk4HwhP8YHHtFj/CqAgr67bugBlaJSFu6DRK5h9gJf1lC9OPMAzuw8WGooirNky3cq3qyLxYjxuaBdTkL5mfclqX0ZGFGO9yKlWkDze9Iu4tlNy5LkIlCP9jpuaIKNr5pYZtuNdP89HgAT64khmyvbcgvyzlHZI6ZWYvPd9hkdSQb2OJ38xRAathEc2Q91H9EeWdTntf1aU/lLMB+XlLFBU8CX77I5j8KQwBKC9u4QS7TaWNtGlFQ";

	/**
	 * Used only as the signature argument of PRODUCT below.
	 */
	private static final String PRODUCT_SIGNATURE = "xShcKqhWGDdeTdmNc89hwaSi9aALtF2CPl09GKR4KsMSeIpqu6k+Ng5qptZzPIwZf2gq85PFtnZqDCst2RwoaOO7KL06t3514gMM63fb8C4u4TgT/X5iIDLb4IxpmI7k8oknf++T2W4uQELPL5G0gX0I+YpRe99sTQ/wfgo3KO8bIMPuF6RoI41ps8F4De90bzrKMTLHXG1LzfBDFHbiBtCTOZLAOIxnhBV2QH8zxY+mVnMJGtIgsdNK0GLCazsWGbryNohlAz3FPJq+QArRSGljiDqtzCG+1H9FLMa5Duz2/at14TWmD4UawdbEQK6dRru+fVYbJsJ5HxXPC8Rq7Q==";

	/**
	 * Product handed to RapidMiner.init, carrying the data row, logical processor, memory and web
	 * service constraints.
	 */
	private static final Product PRODUCT = new DefaultProduct("rapidminer-sparkpushdown", "7.2+", false, PRODUCT_SIGNATURE,
			new Constraint[] { LicenseConstants.DATA_ROW_CONSTRAINT, LicenseConstants.LOGICAL_PROCESSOR_CONSTRAINT,
					LicenseConstants.MEMORY_LIMIT_CONSTRAINT, LicenseConstants.WEB_SERVICE_LIMIT_CONSTRAINT });

	/**
	 * Guards the check-and-init in initRapidMiner, so concurrent tasks in one JVM run the
	 * RapidMiner start-up at most once.
	 */
	private static final Object initLock = new Object();

	/**
	 * Set to the partition path by runProcess; being inheritable, threads started from the task
	 * thread after it is set see the same value, and the log handler reads it through the supplier
	 * built in runOnPartition.
	 */
	public static final ThreadLocal<String> partitionID = new InheritableThreadLocal<String>();

	/**
	 * Returns the result of one file, or null when the run failed and handleErrorType is
	 * IGNORE_ERROR; any other error type rethrows as an executor exception carrying this file's
	 * logs.
	 */
	public static PartitionResult runOnPartition(String inputPath, InputParams inputParams, int fileCount, HandleErrorType handleErrorType) {
		debug("runOnMultiplePartitions start: " + inputPath);

		// The partition macro gets the full input path; the macros map inside inputParams is
		// changed in place and is reused by runProcess.
		if (inputParams.setPartitionMacro) {
			inputParams.macros.put(inputParams.partitionMacroName, inputPath);
		}
		// TaskContext.get() returns null outside a running Spark task, so this method must be
		// called from executor code or it throws NullPointerException.
		inputParams.macros.put("task", String.format("stage: %s attempt: %s", TaskContext.get().stageId(), TaskContext.get().taskAttemptId()));
		TaskContext.get().getLocalProperties().entrySet().forEach(e -> debug(() -> String.format("LOCAL PROP %s = %s", e.getKey(), e.getValue())));

		PushdownRunner.Meta meta = new PushdownRunner.Meta();
		// the log limit is shared between the files
		int partitionLogLimit = inputParams.logLimit / fileCount;

		// The supplier reads the thread-local lazily, so the handler sees whatever path the
		// logging thread holds at the moment of each record.
		PartitionLogHandler partitionLogHandler = new PartitionLogHandler(inputPath, partitionLogLimit, () -> partitionID.get());
		try {
			debug("workOnPartition start");

			PartitionResult result = runProcess(inputParams.processXML, inputParams.ioObjectList, partitionLogHandler,
					inputParams.processConfiguration, inputParams.macros, inputParams.extensionsUsed, inputPath);

			meta.macros = result.macros;

			debug("result return:" + result);

			// Reads the records again after runProcess returned, overwriting the list it stored,
			// so anything logged in between is included.
			result.logs = partitionLogHandler.getLogRecords();
			return result;

		} catch (Throwable t) {
			// Keyed by the input path so the thrown exception carries the records of the failing
			// file.
			Map<String, List<LogRecord>> logs = new HashMap<>();
			logs.put(inputPath, partitionLogHandler.getLogRecords());

			switch (handleErrorType) {
				case IGNORE_ERROR:
					debug("There was an error processing inputPath: " + inputPath + ". Action taken: Ignore the error.");
					return null;
				default:
					throw PushdownTools.createExecutorException(t, logs);
			}
		} finally {
			// removed whether the process ran, failed or was skipped
			LogService.getRoot().removeHandler(partitionLogHandler);
		}
	}

	/**
	 * Order matters: the handler and thread-local are set before init so start-up logs are
	 * captured; ports are fed and macros added before execution; macros and logs are read back
	 * afterwards.
	 */
	private static PartitionResult runProcess(String xmlString, List<IOObject> ioObjectList, PartitionLogHandler partitionLogHandler,
											  ArrayList<Tuple2<String, String>> processConfigParameters, Map<String, String> macros, List<String> extensionsUsed, String path) throws Exception {
		debug("runProcess start " + path);

		// resource file of the log messages
		Settings.setSetting("rapidminer.logging.resource-file-jar-path", "com.rapidminer.resources.i18n.LogMessages");
		Logger logger = LogService.getRoot();
		Level defaultLevel = Level.INFO;

		// collect logs during process run
		partitionID.set(path);
		logger.addHandler(partitionLogHandler);
		// Temporary level; initRapidMiner replaces it with the configured one.
		partitionLogHandler.setLevel(defaultLevel);

		initRapidMiner(partitionLogHandler, processConfigParameters, extensionsUsed, path, logger, defaultLevel);

		// restore process
		ProcessRootOperator op = (ProcessRootOperator) new SerializableOperator(xmlString).restore();

		// check for operator bypass parameter
		ExecutionUnit subproc = op.getSubprocess(0);
		// When the operator that owns the subprocess is disabled, an empty PartitionResult is
		// returned without executing anything or copying the file.
		if (!isOperatorEnabled(subproc)) {
			return new PartitionResult();
		}

		for (Operator operator : op.getAllInnerOperators()) {
			// disable breakpoints, nobody can resume them in the Spark processes
			operator.setBreakpoint(BreakpointListener.BREAKPOINT_BEFORE, false);
			operator.setBreakpoint(BreakpointListener.BREAKPOINT_AFTER, false);
		}

		// the first connected port gets a local copy of the partition file
		List<OutputPort> connectedOutputPorts = op.getSubprocess(0).getInnerSources().getAllPorts().stream()
				.filter(Port::isConnected).collect(Collectors.toList());
		File localCopy = null;
		SimpleFileObject localFileObject = null;
		// The HDFS file is copied only when at least one inner source port is connected; otherwise
		// localCopy stays null and nothing is deleted later.
		if (!connectedOutputPorts.isEmpty()) {
			// deliver the correct file
			localCopy = copyToLocalPath(path);
			localFileObject = new SimpleFileObject(localCopy);
			connectedOutputPorts.get(0).deliver(localFileObject);
		}

		// deliver the other ios from the parent process
		Iterator<IOObject> outputFilesIterator = ioObjectList.iterator();
		// The first connected port already holds the file, so the parent objects go to the
		// remaining connected ports in order, stopping when either runs out; with four connected
		// ports and two objects, the second and third ports receive them and the fourth gets
		// nothing.
		connectedOutputPorts.stream().skip(1)
				.takeWhile(port -> outputFilesIterator.hasNext())
				.forEach(port -> port.deliver(outputFilesIterator.next()));

		// Adds the incoming macros, including the partition and task ones from runOnPartition,
		// after the ports are fed and before execution.
		MacroHandler mh = op.getProcess().getMacroHandler();
		for (Map.Entry<String, String> macro : macros.entrySet()) {
			debug("Setting macro: " + macro.getKey() + ", " + macro.getValue());
			mh.addMacro(macro.getKey(), macro.getValue());
		}

		debug("RapidMiner process start");
		long start = System.currentTimeMillis();
		// Only the first subprocess is executed, using the inputs delivered above.
		subproc.execute();
		debug("RapidMiner process finished in " + (System.currentTimeMillis() - start) + "ms");

		PartitionResult res = new PartitionResult();
		res.index = path;

		// get the result io objects
		debug("subproc output");
		IOContainer subprocOutputObjects = subproc.getInnerSinks().createIOContainer(true);
		// Each output is converted first and then annotated with its partition path, so each
		// returned object records which file it came from.
		List<IOObject> resultObjects = subprocOutputObjects.asList().stream()
				.peek(object -> debug(() -> "resultObject: " + object.getClass().getCanonicalName()))
				.map(LoopHdfsExecutor::convertForSparkSerialization)
				.peek(resultObject -> resultObject.getAnnotations().put("partition", path))
				.collect(Collectors.toList());
		res.outputs = new IOContainer(resultObjects);
		// The local copy is removed once the process has run, unless the process returns it.
		if (localCopy != null && !resultObjects.contains(localFileObject)) {
			localCopy.delete();
		}

		// re-read after exec
		MacroHandler mhAfterExec = op.getProcess().getMacroHandler();
		Iterator<String> it = mhAfterExec.getDefinedMacroNames();
		while (it.hasNext()) {
			String macroName = it.next();

			String macroValue = mhAfterExec.getMacro(macroName);
			res.macros.put(macroName, macroValue);
		}
		res.logs = partitionLogHandler.getLogRecords();

		debug("runprocess end " + path);

		return res;
	}

	private static void initRapidMiner(PartitionLogHandler partitionLogHandler, ArrayList<Tuple2<String, String>> processConfigParameters,
									   List<String> extensionsUsed, String partitionId, Logger logger, Level defaultLevel) throws IOException {

		debug("RapidMiner init called " + partitionId);

		// make sure only one thread initializes RapidMiner
		synchronized (initLock) {
			// The first task in the JVM performs the start-up; later tasks only update their
			// handler level below.
			if (!RapidMiner.isInitialized()) {

				debug("RapidMiner init SYNCHRONIZED " + partitionId);

				long startTimestamp = System.currentTimeMillis();

				RapidMiner.setExecutionMode(RapidMiner.ExecutionMode.COMMAND_LINE);
				// create the extensions directory with the used extensions
				String extensionDirName = setupExtensionDir(extensionsUsed);

				Plugin.addAdditionalExtensionDir(extensionDirName);
				Plugin.setInitPlugins(true);

				try {
					// Setting the registry a second time throws IllegalStateException, which is
					// swallowed so an earlier license manager stays in place.
					LicenseManagerRegistry.INSTANCE.set(new DefaultLicenseManager());
				} catch (IllegalStateException e) {
					// license manager is already set
				}

				// force direct mode
				ParameterService.setParameterValue("rapidminer.proxy.mode", "Direct (no proxy)");

				// The anonymous location never stores anything and answers every product id with
				// LICENSE.
				RapidMiner.init(PRODUCT, new LicenseLocation() {
					@Override
					public void storeLicense(String productId, String productVersion, String edition, LocalDate start, LocalDate end, String licenseString) throws LicenseStoringException {
						// no store
					}

					@Override
					public List<String> loadLicenses(String productId) throws LicenseLoadingException {
						// return the built-in license
						return Collections.singletonList(LICENSE);
					}
				});

				// custom params are set only once, at init
				for (Tuple2<String, String> confItem : processConfigParameters) {
					// Set only in the first task, so a later task in the same JVM with different
					// configuration parameters does not change these values.
					ParameterService.setParameterValue(confItem._1, confItem._2);
				}

				// set log level from param
				logger.setLevel(parseCustomLogLevel(ParameterService.getParameterValue("rapidminer.gui.log_level"), defaultLevel));

				// keep the records away from the parent handlers
				logger.setUseParentHandlers(false);

				// remove all other handlers, they would stick around for all other runs
				for (Handler toRemove : logger.getHandlers()) {
					// Handlers of type PartitionLogHandler, including the one just attached for
					// this run, are kept.
					if (!(toRemove instanceof PartitionLogHandler)) {
						logger.removeHandler(toRemove);
					}
				}

				debug("RapidMiner init end " + partitionId);
				debug("RapidMiner init took " + (System.currentTimeMillis() - startTimestamp) + "ms");

			} else {
				debug("RapidMiner already initialized " + partitionId);
			}

			// set the level of the handler from the configured log level
			partitionLogHandler.setLevel(parseCustomLogLevel(ParameterService.getParameterValue("rapidminer.gui.log_level"), defaultLevel));
		}
	}

	/**
	 * Recursively rebuilds collections, copies non-columnar example sets into a
	 * ColumnarExampleTable, converts IOTable with BeltConverter, and returns anything else as is.
	 */
	private static IOObject convertForSparkSerialization(IOObject source) {
		try {
			IOObject resultObject;

			if (source instanceof IOObjectCollection) {
				@SuppressWarnings("unchecked")
				IOObjectCollection<IOObject> collection = (IOObjectCollection<IOObject>) source;
				IOObjectCollection<IOObject> converted = new IOObjectCollection<>();
				collection.getObjects().forEach(e -> converted.add(convertForSparkSerialization(e)));
				resultObject = converted;

			} else if (source instanceof ExampleSet) {
				ExampleSet es = (ExampleSet) source;
				debug("process result exampleset table: " + es.getExampleTable().getClass().getCanonicalName());

				// Rows are copied one by one through the data row reader into a new table built
				// from the same attribute array.
				if (!(es.getExampleTable() instanceof ColumnarExampleTable)) {
					ColumnarExampleTable convertedExampleTable = new ColumnarExampleTable(Arrays.asList(es.getExampleTable().getAttributes()));

					es.getExampleTable().getDataRowReader().forEachRemaining(convertedExampleTable::addDataRow);
					resultObject = convertedExampleTable.createExampleSet();

				} else {
					resultObject = source;
				}
			} else if (source instanceof IOTable) {
				debug("process result IOTable table: " + ((IOTable) source).getTable());
				resultObject = BeltConverter.convertSequentially((IOTable) source);
			} else {
				resultObject = source;
			}
			return resultObject;
		} catch (Throwable t) {
			debug("Convert error: " + t);
			t.printStackTrace(System.out);
			throw t;
		}
	}

	/**
	 * Level.parse accepts names such as WARNING or numbers such as 900; null keeps the default
	 * silently, while an unknown name like verbose logs a warning and keeps the default.
	 */
	private static Level parseCustomLogLevel(final String levelName, Level defaultLevel) {
		Level logLevel = defaultLevel;
		try {
			if (levelName != null) {
				logLevel = Level.parse(levelName);
			}
		} catch (IllegalArgumentException illegalArgumentException) {
			// Could not parse
			LogService.getRoot().warning("Could not set log level to: " + levelName);
		}
		return logLevel;
	}

	/**
	 * Copies the named extension files from the working directory into user.dir/tmp/extensions and
	 * returns that path; the copy happens only when the directory did not exist yet, so an
	 * existing directory is used as is even if extensionsUsed differs.
	 */
	private static String setupExtensionDir(List<String> extensionsUsed) throws IOException
	{
		File cd = new File(".");

		String extensionDirName = System.getProperty("user.dir") + "/tmp/extensions";
		File extensionDir = new File(extensionDirName);
		if (!extensionDir.exists())
		{
			// A failed mkdir is accepted when the directory exists afterwards, e.g. created by
			// another process in between.
			if (!extensionDir.mkdir()  && !extensionDir.exists())
			{
				throw new IOException("Could not setup extensions, could not create directory: " + extensionDirName);
			}

			Set<String> extensions = new HashSet<>(extensionsUsed);

			// Matches exact file names in the working directory; names in extensionsUsed that are
			// not found there are skipped without error.
			File[] files = cd.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name)
				{
					return extensions.contains(name);
				}
			});
			// File.listFiles returns null on an I/O error or when the path is not a directory.
			if (files == null)
			{
				throw new IOException("Could not setup extensions, failed to list directory: " + extensionDirName);
			}

			for (File f : files)
			{
				String dstFile = extensionDirName + "/" + f.getName();
				FileUtils.copyFile(f, new File(dstFile));
			}
		}

		return extensionDirName;
	}

	// copy a hdfs file to temp dir - the file could be on another node
	private static File copyToLocalPath(String hdfsPathString) throws IOException {
		Path hdfsPath = new Path(hdfsPathString);
		String localDir = System.getProperty("java.io.tmpdir");
		// The name combines stage id, partition id, a random UUID and the HDFS file name, e.g.
		// 3-7-<uuid>-data.csv, so concurrent tasks and retries of the same partition get distinct
		// files.
		Path localPath = new Path("file://" + localDir + File.separator + TaskContext.get().stageId() + "-" + TaskContext.get().partitionId() + "-" + UUID.randomUUID().toString() + "-" + hdfsPath.getName());
		// Uses the default file system of a new Hadoop Configuration, so an HDFS path without a
		// scheme resolves against it.
		FileSystem fs = FileSystem.get(new Configuration());
		fs.copyToLocalFile(hdfsPath, localPath);
		return new File(localPath.toUri());
	}

	/**
	 * Checks the operator that owns the execution unit, not any of the inner operators.
	 */
	private static boolean isOperatorEnabled(ExecutionUnit executionUnit) {
		return executionUnit.getEnclosingOperator().isEnabled();
	}

}
