package eu.obsavo.operator.meta;

import com.rapidminer.operator.IOObject;
import com.rapidminer.operator.OperatorChain;
import com.rapidminer.operator.OperatorDescription;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.ProcessRootOperator;
import com.rapidminer.operator.UserError;
import com.rapidminer.operator.ports.InputPort;
import com.rapidminer.operator.ports.OutputPort;
import com.rapidminer.operator.ports.PortPairExtender;
import com.rapidminer.operator.ports.metadata.MDTransformationRule;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.parameter.ParameterTypeList;
import com.rapidminer.parameter.ParameterTypeString;
import com.rapidminer.parameter.UndefinedParameterError;
import com.rapidminer.tools.LogService;

import eu.obsavo.ObsavoNest;
import eu.obsavo.ObsavoOperator;
import eu.obsavo.connections.SparkResourceAllocationPolicy;
import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.datahandler.hdfs.TempHDFSDirectory;
import eu.obsavo.datahandler.hive.HiveHandler;
import eu.obsavo.datahandler.mapreducehdfs.ClusterResources;
import eu.obsavo.datahandler.mapreducehdfs.MapReduceHDFSHandler;
import eu.obsavo.exception.NestNotFoundException;
import eu.obsavo.operator.ports.ObsavoPortPairExtender;
import eu.obsavo.spark.SparkOperation;
import eu.obsavo.transfer.BlobParameterTransferObject;
import eu.obsavo.transfer.ProcessOutputTO;
import eu.obsavo.transfer.parameter.ProcessPushdownParameter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.spark.SparkContext$;
import org.apache.spark.launcher.InProcessLauncher;
import org.apache.spark.launcher.SparkAppHandle;
import org.apache.spark.launcher.SparkLauncher;

/**
 * An operator inside a nest whose sub-process is pushed down to the cluster: its doWork sends the
 * sub-process (in the process text form) with its inputs as a Spark job of the nest's connection,
 * waits for it and delivers what the job returns (one collection a connected inner sink), its logs
 * and macros, or its error.
 */
public abstract class PushdownOperator extends OperatorChain {

    /** Preferences of the host that the pushed down process gets too. */
    protected static final String[] PROPAGATED_STUDIO_PARAMETERS = { "rapidminer.gui.log_level" };

    public static final String PARAMETER_CONNECTION_OVERRIDE = "connection_override";

    protected final InputPort exampleSetInput;
    protected final OutputPort exampleSetOutput;
    protected final OutputPort exampleSetInnerSource;
    protected final InputPort exampleSetInnerSink;
    protected final PortPairExtender inputExtender;
    protected final PortPairExtender outputExtender;
    /** Whether the example set input reaches the example set output through the sub-process. */
    protected boolean ioInExaOutConnected = true;
    /** The inner port that the first Hadoop example set reaches. */
    protected OutputPort firstHesConn;

    protected SparkOperation sparkExecutionMethod;
    protected SparkResourceAllocationPolicy sparkResourceAllocationPolicy;
    protected Map<String, Object> sparkResourceAllocationPolicyParams = new HashMap<>();
    protected BlobParameterTransferObject<ProcessPushdownParameter> pushdownParams;
    /** The pass-through inputs, shipped with the process. */
    protected ArrayList<IOObject> inputIoObjects = new ArrayList<>();

    public PushdownOperator(OperatorDescription description, String subprocessName) {
        super(description, subprocessName);
        exampleSetInput = getInputPorts().createPort("example set input");
        exampleSetOutput = getOutputPorts().createPort("example set output");
        exampleSetInnerSource = getSubprocess(0).getInnerSources().createPort("example set source");
        exampleSetInnerSink = getSubprocess(0).getInnerSinks().createPort("example set sink");
        firstHesConn = exampleSetInnerSource;
        inputExtender = new ObsavoPortPairExtender("input", getInputPorts(), getSubprocess(0).getInnerSources(), false, true);
        outputExtender = createOutputExtender();
        getTransformer().addRule(createOutputExampleSetRule());
    }

    /** The rule predicting the example set output. */
    protected abstract MDTransformationRule createOutputExampleSetRule();

    protected abstract PortPairExtender createOutputExtender();

    /** Chooses the Spark operation and the resource policy with its parameters. */
    public abstract void prepareSparkJobSubmission(HadoopExampleSet inputHes) throws OperatorException, UndefinedParameterError;

    protected abstract void setupCommonPotoParams(TempHDFSDirectory outputDirectory, TempHDFSDirectory tempDirectory,
            TempHDFSDirectory potoDirectory, String processXML, List<String> extensionFileNames) throws UndefinedParameterError;

    protected abstract void setupSpecParams() throws UserError;

    protected abstract List<ParameterType> getSpecificParameterTypes();

    /** Passes the inputs on to the sub-process; returns the main Hadoop example set input, if any. */
    protected abstract HadoopExampleSet setupInOutPorts() throws OperatorException;

    /** Spark or Hadoop settings (spark.* or spark.hadoop.*) that replace the connection's for this job. */
    protected static ParameterType getConnectionOverrideParameter(PushdownOperator operator) {
        return new ParameterTypeList(PARAMETER_CONNECTION_OVERRIDE, "Spark settings that replace the connection's for " + operator.getName(),
                new ParameterTypeString("key", "The Spark setting"), new ParameterTypeString("value", "Its value"), true);
    }

    /** The operator must be inside a nest. */
    protected void checkParameters(HadoopExampleSet firstInputHes) throws UserError {
        try {
            ObsavoOperator.checkObsavoNest(this);
        } catch (NestNotFoundException e) {
            throw new UserError(this, e, "obsavo.nest_not_found", getName());
        }
    }

    protected void performAdditionalChecks() {
    }

    protected abstract boolean isExaOutputConnected();

    /** Whether an input may be delivered to its output at once instead of being shipped. */
    protected abstract boolean deliverIfPossible();

    protected void handleUnknownRunnerError() throws UserError {
        throw new UserError(this, "obsavo.spark.unknown_error", getName());
    }

    protected ObsavoNest getObsavoNest() {
        try {
            return ObsavoOperator.checkObsavoNest(this);
        } catch (NestNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    protected MapReduceHDFSHandler getMapReduceHDFSHandler() {
        return getObsavoNest().getHadoopContext().getMapReduceHDFSHandler();
    }

    protected HiveHandler getHiveHandler() {
        return new HiveHandler();
    }

    @Override
    public void doWork() throws OperatorException {
        performAdditionalChecks();
        inputIoObjects = new ArrayList<>();
        pushdownParams = new BlobParameterTransferObject<>(ProcessPushdownParameter.class);
        HadoopExampleSet inputHes = setupInOutPorts();
        checkParameters(inputHes);
        prepareSparkJobSubmission(inputHes);
        ProcessOutputTO result;
        try {
            FileSystem fileSystem = getMapReduceHDFSHandler().getFileSystem();
            try (TempHDFSDirectory outputDirectory = new TempHDFSDirectory(fileSystem, "output");
                    TempHDFSDirectory tempDirectory = new TempHDFSDirectory(fileSystem, "temp");
                    TempHDFSDirectory potoDirectory = new TempHDFSDirectory(fileSystem, "poto")) {
                // the sub-process becomes the main process of a process of its own
                String processXML = getXML(false).replaceFirst("class=\"" + getClass().getName() + "\"", "class=\"" + ProcessRootOperator.class.getName() + "\"");
                setupCommonPotoParams(outputDirectory, tempDirectory, potoDirectory, processXML, new ArrayList<>());
                setupSpecParams();
                submitAndWait();
                Path poto = new Path(potoDirectory.getFullPath(), "part-00000");
                if (!fileSystem.exists(poto)) {
                    handleUnknownRunnerError();
                }
                try (InputStream in = fileSystem.open(poto)) {
                    result = ProcessOutputTO.fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
        } catch (IOException e) {
            throw new UserError(this, e, "obsavo.spark.job_failed", e.getMessage());
        }
        deliver(result);
    }

    /** Submits the Spark operation with the connection's settings, the overrides and the resource policy's, and waits for its end. */
    private void submitAndWait() throws IOException, OperatorException {
        File argFile = File.createTempFile("obsavo_args", ".json");
        // the launcher reads a properties file (else it looks for one in a Spark home); the settings are set one by one
        File propertiesFile = File.createTempFile("obsavo_spark", ".properties");
        try {
            Files.write(argFile.toPath(), pushdownParams.toString().getBytes(StandardCharsets.UTF_8));
            InProcessLauncher launcher = new InProcessLauncher().setPropertiesFile(propertiesFile.getPath())
                    .setAppResource(SparkLauncher.NO_RESOURCE).setMainClass(sparkExecutionMethod.getMainClass()).addAppArgs(argFile.getPath());
            Map<String, String> settings = new HashMap<>(getObsavoNest().getCurrentConnection().getSparkSettings());
            settings.putAll(getResourceSettings());
            for (String[] override : getParameterList(PARAMETER_CONNECTION_OVERRIDE)) {
                settings.put(override[0], override[1]);
            }
            settings.forEach(launcher::setConf);
            CountDownLatch finished = new CountDownLatch(1);
            launcher.startApplication(new SparkAppHandle.Listener() {
                @Override
                public void stateChanged(SparkAppHandle handle) {
                    if (handle.getState().isFinal()) {
                        finished.countDown();
                    }
                }

                @Override
                public void infoChanged(SparkAppHandle handle) {
                }
            });
            finished.await();
            // the launcher reports the end while the job's Spark context is still stopping; the next job in this JVM waits for it
            for (int i = 0; i < 600 && SparkContext$.MODULE$.getActive().isDefined(); i++) {
                Thread.sleep(100);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new OperatorException("Interrupted while waiting for the Spark job", e);
        } finally {
            Files.deleteIfExists(argFile.toPath());
            Files.deleteIfExists(propertiesFile.toPath());
        }
    }

    /** The Spark settings the resource policy's parameters name: driver memory and the executors. */
    private Map<String, String> getResourceSettings() {
        Map<String, String> settings = new HashMap<>();
        Map<String, Object> params = sparkResourceAllocationPolicyParams;
        Object driverMemory = params.get("static_heuristic_single_node_pushdown_parm_driver_memory");
        if (driverMemory != null) {
            settings.put("spark.driver.memory", driverMemory + "m");
        }
        Object report = params.get("static_heuristic_multi_node_pushdown_parm_cluster_report");
        if (report instanceof ClusterResources) {
            ClusterResources cluster = (ClusterResources) report;
            long executorMemory = Math.max(1, cluster.maxNodeMemoryMB * (Integer) params.get("static_heuristic_multi_node_pushdown_max_node_memory_percentage") / 100);
            long usableMemory = cluster.totalMemoryMB * (Integer) params.get("static_heuristic_multi_node_pushdown_cluster_resources_limit") / 100;
            settings.put("spark.executor.memory", executorMemory + "m");
            settings.put("spark.executor.cores", String.valueOf(Math.min(cluster.cores, (Integer) params.get("static_heuristic_multi_node_pushdown_parm_parallelization"))));
            settings.put("spark.executor.instances", String.valueOf(Math.max(1, usableMemory / executorMemory)));
        }
        return settings;
    }

    /** Delivers each connected inner sink's collection, logs the records, sets the macros, or raises the process's error. */
    private void deliver(ProcessOutputTO result) throws OperatorException {
        if (result.getLogRecords() != null) {
            result.getLogRecords().values().forEach(records -> records.forEach(LogService.getRoot()::log));
        }
        if (result.getProcessException() != null) {
            Throwable error = result.getProcessException().getProcessException();
            if (error instanceof OperatorException) {
                throw (OperatorException) error;
            }
            throw new UserError(this, error, "obsavo.spark.process_failed", error.getMessage());
        }
        Iterator<IOObject> outputs = result.getIoObjects().iterator();
        for (PortPairExtender.PortPair pair : outputExtender.getManagedPairs()) {
            if (pair.getInputPort().isConnected() && outputs.hasNext()) {
                pair.getOutputPort().deliver(outputs.next());
            }
        }
        result.getMacros().forEach(getProcess().getMacroHandler()::addMacro);
    }
}
