/*
 * Configures a pushdown operator that runs its inner subprocess on the cluster as a Spark LoopHdfs
 * job over HDFS files instead of over an input example set. The constructor strips the example set
 * ports, so the first input port carries the files. setupSpecParams turns those files into either
 * a path, filter and recursion flag or an explicit list of paths. setupInOutPorts gathers the
 * further inputs into inputIoObjects, and setupCommonPotoParams serializes them together with the
 * process XML, directories, GC monitor settings, configuration and macros into pushdownParams.
 * prepareSparkJobSubmission chooses the Spark resource policy and its sizing values from the
 * parameters and the cluster report.
 */
package eu.obsavo.operator.meta;

import com.rapidminer.MacroHandler;
import com.rapidminer.example.table.ExampleTable;
import com.rapidminer.operator.IOObject;
import com.rapidminer.operator.IOObjectCollection;
import com.rapidminer.operator.OperatorDescription;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.OperatorVersion;
import com.rapidminer.operator.ProcessSetupError;
import com.rapidminer.operator.SimpleProcessSetupError;
import com.rapidminer.operator.UserError;
import com.rapidminer.operator.ports.PortPairExtender;
import com.rapidminer.operator.ports.metadata.CollectionMetaData;
import com.rapidminer.operator.ports.metadata.ExampleSetMetaData;
import com.rapidminer.operator.ports.metadata.MDTransformationRule;
import com.rapidminer.operator.ports.metadata.MetaData;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.parameter.ParameterTypeBoolean;
import com.rapidminer.parameter.ParameterTypeCategory;
import com.rapidminer.parameter.ParameterTypeInt;
import com.rapidminer.parameter.ParameterTypeList;
import com.rapidminer.parameter.ParameterTypeString;
import com.rapidminer.parameter.ParameterTypeStringCategory;
import com.rapidminer.parameter.UndefinedParameterError;
import com.rapidminer.parameter.conditions.AboveOperatorVersionCondition;
import com.rapidminer.parameter.conditions.BelowOrEqualOperatorVersionCondition;
import com.rapidminer.parameter.conditions.BooleanParameterCondition;
import com.rapidminer.tools.LogService;
import com.rapidminer.tools.ParameterService;

import eu.obsavo.ObsavoTools;
import eu.obsavo.RapidMinerSubprocessInsideTheNest;
import eu.obsavo.connections.ObsavoConnectionEntry;
import eu.obsavo.connections.SparkResourceAllocationPolicy;
import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.datahandler.hdfs.TempHDFSDirectory;
import eu.obsavo.datahandler.mapreducehdfs.ClusterResources;
import eu.obsavo.exception.HiveTableException;
import eu.obsavo.io.hdfs.HdfsInputStreamFileObject;
import eu.obsavo.io.hdfs.ParametrizedFileObjectCollection;
import eu.obsavo.operator.ports.ObsavoPortPairExtender;
import eu.obsavo.spark.HandleErrorType;
import eu.obsavo.spark.SparkOperation;
import eu.obsavo.transfer.BlobTO;
import eu.obsavo.transfer.parameter.ProcessPushdownParameter;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Pushdown operator whose inner process receives HDFS file inputs; any further inputs reach the
 * pushed-down process serialized as IO objects.
 */
@RapidMinerSubprocessInsideTheNest
public class LoopHdfsOperator extends PushdownOperator {

    /**
     * When true, setupSpecParams tells the pushed-down process to set a macro holding the current
     * partition index, named by PARAMETER_MACRO_NAME.
     */
    public static final String PARAMETER_SET_MACRO = "set_partition_macro";

    public static final String PARAMETER_MACRO_NAME = "macro_name";

    public static final String PARAMETER_MACRO_START_VALUE = "macro_start_value";

    public static final String PARAMETER_FORCE_RESOURCE_CALCULATION = "force_resource_calculation";

    /**
     * Cluster share key read only at compatibility levels up to VERSION_OLD_MEMORY_PARAM_NAMES;
     * PARAMETER_CLUSTER_RESOURCES replaces it above that level.
     */
    public static final String PARAMETER_CLUSTER_RESOURCES_LIMIT = "cluster_resources_limit_%";

    public static final String PARAMETER_CLUSTER_RESOURCES = "cluster_resources_%";

    /**
     * Executor memory key read only up to VERSION_OLD_MEMORY_PARAM_NAMES;
     * PARAMETER_CLUSTER_EXECUTOR_MEMORY_PERCENTAGE replaces it above that level.
     */
    public static final String PARAMETER_CLUSTER_MAX_NODE_MEMORY_PERCENTAGE = "max_node_memory_%";

    public static final String PARAMETER_CLUSTER_EXECUTOR_MEMORY_PERCENTAGE = "executor_memory_%";

    /**
     * Compatibility threshold: a process at this level or lower shows and reads the old parameter
     * names, any later level the new ones.
     */
    public static final OperatorVersion VERSION_OLD_MEMORY_PARAM_NAMES = new OperatorVersion("7.4.1");

    public static final String PARAMETER_HANDLE_ERROR = "handle_error";

    /**
     * The category parameter stores an index, and its default is this value's ordinal, so
     * HANDLE_ERROR_TYPES must list the types in enum order for the default to select this entry.
     */
    private static final HandleErrorType DEFAULT_HANDLE_ERROR_TYPE = HandleErrorType.FAST_FAIL;

    private static final String[] HANDLE_ERROR_TYPES = HandleErrorType.getHandleErrorList();

    /**
     * Removes the inherited example set ports on both the outer operator and the inner subprocess,
     * so no example set flows through this operator.
     */
    public LoopHdfsOperator(OperatorDescription description) {
        super(description, "Loop HDFS");
        getInputPorts().removePort(exampleSetInput);
        getOutputPorts().removePort(exampleSetOutput);
        getSubprocess(0).getInnerSources().removePort(exampleSetInnerSource);
        getSubprocess(0).getInnerSinks().removePort(exampleSetInnerSink);
        // Cleared together with the removed ports, as no example set output or input connection
        // remains.
        ioInExaOutConnected = false;
        firstHesConn = null;
    }

    @Override
    protected MDTransformationRule createOutputExampleSetRule() {
        // Returns a rule that changes no metadata, because the example set ports it would act on
        // were removed in the constructor.
        return new MDTransformationRule() {

            @Override
            public void transformMD() {
                // do nothing, as the input-output ports are not connected
            }
        };
    }

    @Override
    public void prepareSparkJobSubmission(HadoopExampleSet inputHes) throws OperatorException, UndefinedParameterError {
        // The operation and policy are set before the early return, so they apply whatever policy
        // the connection uses; the params map starts empty.
        sparkExecutionMethod = SparkOperation.LoopHdfs;
        sparkResourceAllocationPolicy = SparkResourceAllocationPolicy.STATIC_HEURISTIC_MULTI_NODE_PUSHDOWN;
        sparkResourceAllocationPolicyParams = new HashMap<String, Object>();
        // if the connection does not use the static heuristic policy, keep the defaults
        if (getObsavoNest().getCurrentConnection().getSparkResourceAllocationPolicy() != SparkResourceAllocationPolicy.STATIC_HEURISTIC) {
            // With any connection policy other than STATIC_HEURISTIC, the map stays empty.
            return;
        }
        int partitions = 0;

        // The ratio is passed as 0.0 unless bootstrap_data is true, in which case 1.0 is sent
        // instead.
        double avgPerMaxPartitionRatio = 0.0;
        boolean bootstrap = getParameterAsBoolean("bootstrap_data");
        ClusterResources clusterResources;
        try {
            // The cluster report is fetched once per submission; an IOException is rethrown as an
            // OperatorException so the operator fails rather than sizing without it.
            clusterResources = getMapReduceHDFSHandler().getClusterResources();
        } catch (IOException e) {
            throw new OperatorException("Error during getting cluster report: ", e);
        }
        sparkResourceAllocationPolicyParams.put("static_heuristic_multi_node_pushdown_parm_cluster_report", clusterResources);
        sparkResourceAllocationPolicyParams.put("static_heuristic_multi_node_pushdown_parm_input_paritions", partitions);
        sparkResourceAllocationPolicyParams.put("static_heuristic_multi_node_pushdown_parm_input_avg_per_max_parition_ratio", bootstrap ? 1.0 : avgPerMaxPartitionRatio);
        // Example: at compatibility level 7.4.1 the limit comes from cluster_resources_limit_%, at
        // any later level from cluster_resources_%; both default to 70 and accept 10 to 100.
        sparkResourceAllocationPolicyParams.put("static_heuristic_multi_node_pushdown_cluster_resources_limit", getCompatibilityLevel().isAtMost(VERSION_OLD_MEMORY_PARAM_NAMES) ? getParameterAsInt(PARAMETER_CLUSTER_RESOURCES_LIMIT) : getParameterAsInt(PARAMETER_CLUSTER_RESOURCES));
        // Same version switch for memory: max_node_memory_% up to 7.4.1, executor_memory_% after;
        // both default to 50.
        sparkResourceAllocationPolicyParams.put("static_heuristic_multi_node_pushdown_max_node_memory_percentage", getCompatibilityLevel().isAtMost(VERSION_OLD_MEMORY_PARAM_NAMES) ? getParameterAsInt(PARAMETER_CLUSTER_MAX_NODE_MEMORY_PERCENTAGE) : getParameterAsInt(PARAMETER_CLUSTER_EXECUTOR_MEMORY_PERCENTAGE));
        // Parallelization is fixed at 4 and has no parameter.
        sparkResourceAllocationPolicyParams.put("static_heuristic_multi_node_pushdown_parm_parallelization", 4);
        sparkResourceAllocationPolicyParams.put("static_heuristic_single_node_pushdown_parm_driver_memory", getParameterAsInt("driver_memory_(MB)"));
    }

    /**
     * Fills the settings shared by every pushed-down run; inputIoObjects must already be filled by
     * setupInOutPorts, since it is serialized here.
     */
    @Override
    protected void setupCommonPotoParams(TempHDFSDirectory outputDirectory, TempHDFSDirectory tempDirectory,
                                         TempHDFSDirectory potoDirectory, String processXML, List<String> extensionFileNames) throws UndefinedParameterError {
        this.pushdownParams.setParameter(ProcessPushdownParameter.OBSAVO_VERSION, this.getCompatibilityLevel().toString());
        this.pushdownParams.setParameter(ProcessPushdownParameter.PROCESS_XML, new BlobTO(processXML));
        // number_of_partitions is optional, so it is only written when a value is set; otherwise
        // the key is absent from pushdownParams.
        if (getParameter("number_of_partitions") != null) {
            this.pushdownParams.setParameter(ProcessPushdownParameter.NUMBER_OF_PARTITIONS, getParameterAsInt("number_of_partitions"));
        }
        this.pushdownParams.setParameter(ProcessPushdownParameter.HANDLE_ERROR, getParameterAsInt(LoopHdfsOperator.PARAMETER_HANDLE_ERROR));
        this.pushdownParams.setParameter(ProcessPushdownParameter.IOOBJECTS, new BlobTO(inputIoObjects));
        this.pushdownParams.setParameter(ProcessPushdownParameter.OUTPUT_DIRS, new String[]{outputDirectory.getFullPath()});
        this.pushdownParams.setParameter(ProcessPushdownParameter.TEMP_DIR, tempDirectory.getFullPath());
        this.pushdownParams.setParameter(ProcessPushdownParameter.POTO_DIR, potoDirectory.getFullPath());
        this.pushdownParams.setParameter(ProcessPushdownParameter.MONITOR_EXECUTOR_GC, getParameterAsBoolean("use_memory_monitor"));

        // Lookback starts from the connection default and is replaced by the connection entry's
        // value only when both handler and entry exist.
        Duration sparkGCMonitorLookBack = ObsavoConnectionEntry.DEFAULT_SPARK_GC_MONITOR_LOOKBACK;
        if (getMapReduceHDFSHandler() != null && getMapReduceHDFSHandler().getConnectionEntry() != null) {
            sparkGCMonitorLookBack = getMapReduceHDFSHandler().getConnectionEntry().getSparkGCMonitorLookback();
        }
        // Math.toIntExact throws ArithmeticException if the lookback exceeds the int range of
        // seconds.
        this.pushdownParams.setParameter(ProcessPushdownParameter.GCMONITOR_LOOKBACK_SECONDS, Math.toIntExact(sparkGCMonitorLookBack.getSeconds()));

        // Same fallback pattern: 0.98 unless a connection entry supplies its own GC threshold.
        double sparkGCMonitorThershold = 0.98;
        if (getMapReduceHDFSHandler() != null && getMapReduceHDFSHandler().getConnectionEntry() != null) {
            sparkGCMonitorThershold = getMapReduceHDFSHandler().getConnectionEntry().getSparkGCThreshold();
        }
        this.pushdownParams.setParameter(ProcessPushdownParameter.GCMONITOR_GCTRESHOLD, sparkGCMonitorThershold);

        // Starts with the global Studio values for PROPAGATED_STUDIO_PARAMETERS, skipping keys
        // that have no value.
        Map<String, String> rmConfiguration = new HashMap<>();
        for (String paramKey : PROPAGATED_STUDIO_PARAMETERS) {
            String paramValue = ParameterService.getParameterValue(paramKey);
            if (paramValue != null) {
                rmConfiguration.put(paramKey, paramValue);
            }
        }

        try {
            // Entries of configuration_parameters are put after the Studio values, so a key given
            // in both ends up with the operator's value.
            List<String[]> parameterList = getParameterList("configuration_parameters");
            for (String[] p : parameterList) {
                rmConfiguration.put(p[0], p[1]);
            }
        } catch (UndefinedParameterError e) {
            // no additional configuration parameters are set
        }

        // The map is split into two arrays filled in one pass, so keys and values at the same
        // index belong together.
        List<String> confListKeys = new ArrayList<>();
        List<String> confListVals = new ArrayList<>();
        for (Map.Entry<String, String> entry : rmConfiguration.entrySet()) {
            confListKeys.add(entry.getKey());
            confListVals.add(entry.getValue());
        }

        this.pushdownParams.setParameter(ProcessPushdownParameter.ADDITIONAL_PROCESS_CONFIGURATION_KEYS, confListKeys.toArray(new String[0]));
        this.pushdownParams.setParameter(ProcessPushdownParameter.ADDITIONAL_PROCESS_CONFIGURATION_VALUES, confListVals.toArray(new String[0]));
        // Copies all macros defined in the process at this moment into parallel name and value
        // arrays, in the order the macro handler returns them.
        List<String> macroNames = new ArrayList<>();
        List<String> macroValues = new ArrayList<>();
        MacroHandler mh = this.getProcess().getMacroHandler();
        Iterator<String> i = mh.getDefinedMacroNames();
        while (i.hasNext()) {
            String macroName = i.next();
            String macroValue = mh.getMacro(macroName);
            macroNames.add(macroName);
            macroValues.add(macroValue);
        }
        this.pushdownParams.setParameter(ProcessPushdownParameter.MACRO_NAMES, macroNames.toArray(new String[0]));
        this.pushdownParams.setParameter(ProcessPushdownParameter.MACRO_VALUES, macroValues.toArray(new String[0]));
        this.pushdownParams.setParameter(ProcessPushdownParameter.EXTENSIONS_USED, extensionFileNames.toArray(new String[0]));
        this.pushdownParams.setParameter(ProcessPushdownParameter.LOG_LIMIT, getParameterAsInt("log_limit"));

    }

    @Override
    protected List<ParameterType> getSpecificParameterTypes() {
        // No extra types are added here; the full parameter list is built in getParameterTypes.
        return Collections.emptyList();
    }

    /**
     * Final, and builds the list itself without calling the superclass, so every parameter of this
     * operator must be declared here.
     */
    @Override
    public final List<ParameterType> getParameterTypes() {
        List<ParameterType> types = new ArrayList<>();
        types.add(getConnectionOverrideParameter(this));
        // Optional and expert; when left empty it is not sent, see setupCommonPotoParams. Values
        // start at 2.
        ParameterType type = new ParameterTypeInt("number_of_partitions",
                "The desired number of partitions. If left empty, obsavo will calculate a value to maximize "
                        + "performance.",
                2, Integer.MAX_VALUE, true);
        type.setExpert(true);
        types.add(type);
        types.add(new ParameterTypeBoolean("use_memory_monitor",
                "Continuously monitor pushdown process and terminate the job if it seems that it will run out of memory.",
                true, true));
        // Accepts 0 up to Integer.MAX_VALUE and defaults to 1000.
        type = new ParameterTypeInt("log_limit",
                "This parameter controls the maximum number of log entries collected from all partitions/executors. Without a proper limit, detailed logging may have a large overhead and can even lead to out of memory errors.",
                0, Integer.MAX_VALUE, 1000, true);
        types.add(type);

        // Offered names are the keys registered in ParameterService when the parameter types are
        // built.
        String[] parameterNames = ParameterService.getParameterKeys().toArray(new String[0]);
        ParameterType pushdownConfs = new ParameterTypeList("configuration_parameters",
                "List of configuration parameters that will be set in the pushed down process, just as if they were set "
                        + "in the Preferences menu.",
                new ParameterTypeStringCategory("name", "The name of the configuration property", parameterNames),
                new ParameterTypeString("value", "The value of the configuration property"), true);
        types.add(pushdownConfs);

        ParameterType handleErrorType = new ParameterTypeCategory(PARAMETER_HANDLE_ERROR,
                "Select the action to take when an error occurs. By default, the 'Fast fail' option will abort the execution if any error occurs.",
                HANDLE_ERROR_TYPES, DEFAULT_HANDLE_ERROR_TYPE.ordinal(), false);
        types.add(handleErrorType);

        // The macro name below is only shown while this flag is true.
        type = new ParameterTypeBoolean(PARAMETER_SET_MACRO,
                "Selects if for each partition a macro with the current partition index is set.", false, true);
        types.add(type);
        type = new ParameterTypeString(PARAMETER_MACRO_NAME, "The name of the partition macro.", "partition", true);
        type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_SET_MACRO, true, true));
        types.add(type);

        // Each resource setting exists twice, one visible up to VERSION_OLD_MEMORY_PARAM_NAMES and
        // one above it, so only one of each pair is shown for a given process.
        String clusterResourcesHelp = "The maximum cluster utilization that this operator may use.";
        type = new ParameterTypeInt(PARAMETER_CLUSTER_RESOURCES_LIMIT, clusterResourcesHelp, 10, 100, 70, true);
        type.registerDependencyCondition(new BelowOrEqualOperatorVersionCondition(this, VERSION_OLD_MEMORY_PARAM_NAMES));
        types.add(type);
        type = new ParameterTypeInt(PARAMETER_CLUSTER_RESOURCES, clusterResourcesHelp, 10, 100, 70, true);
        type.registerDependencyCondition(new AboveOperatorVersionCondition(this, VERSION_OLD_MEMORY_PARAM_NAMES));
        types.add(type);

        // Driver memory in MB, at least 512, default 2048; passed to the policy in
        // prepareSparkJobSubmission.
        types.add(new ParameterTypeInt("driver_memory_(MB)", "Amount of memory to use for the driver process in MB.",
                512, Integer.MAX_VALUE, 2048, true));

        String executorMemoryHelp = "Percentage of the memory of the largest node of the cluster that should be used"
                + " at least by each executor. Try increasing this parameter in case the process has memory issues but"
                + " please also note that higher setting may reduce the number of executors allocated on heterogeneous"
                + " clusters and so increase running time.";
        // Old-name memory percentage, 10 to 100, default 50; the new-name twin follows with the
        // same range.
        type = new ParameterTypeInt(PARAMETER_CLUSTER_MAX_NODE_MEMORY_PERCENTAGE, executorMemoryHelp, 10, 100, 50,
                true);
        type.registerDependencyCondition(new BelowOrEqualOperatorVersionCondition(this, VERSION_OLD_MEMORY_PARAM_NAMES));
        types.add(type);
        type = new ParameterTypeInt(PARAMETER_CLUSTER_EXECUTOR_MEMORY_PERCENTAGE, executorMemoryHelp, 10, 100, 50,
                true);
        type.registerDependencyCondition(new AboveOperatorVersionCondition(this, VERSION_OLD_MEMORY_PARAM_NAMES));
        types.add(type);

        return types;
    }

    @Override
    protected void checkParameters(HadoopExampleSet firstInputHes) throws UserError {
        super.checkParameters(firstInputHes);
    }

    @Override
    protected void setupSpecParams() throws UserError {
        // HANDLE_ERROR is written here too, with the same value as in setupCommonPotoParams.
        this.pushdownParams.setParameter(ProcessPushdownParameter.HANDLE_ERROR, getParameterAsInt(LoopHdfsOperator.PARAMETER_HANDLE_ERROR));
        this.pushdownParams.setParameter(ProcessPushdownParameter.SET_PARTITION_MACRO, getParameterAsBoolean(LoopHdfsOperator.PARAMETER_SET_MACRO));
        this.pushdownParams.setParameter(ProcessPushdownParameter.PARTITION_MACRO_NAME, getParameterAsString(LoopHdfsOperator.PARAMETER_MACRO_NAME));
        // The first input port carries the files to loop over; its raw data decides which keys are
        // sent.
        IOObject ioo = getInputPorts().getPortByIndex(0).getRawData();
        // A parametrized collection is sent as path, filter and recursion flag rather than as a
        // file list.
        if (ioo instanceof ParametrizedFileObjectCollection) {
            ParametrizedFileObjectCollection p = (ParametrizedFileObjectCollection) ioo;
            this.pushdownParams.setParameter(ProcessPushdownParameter.LOOP_HDFSPATH, p.getPath());
            this.pushdownParams.setParameter(ProcessPushdownParameter.LOOP_FILTER, p.getFilter());
            this.pushdownParams.setParameter(ProcessPushdownParameter.LOOP_RECURSIVE, p.isRecursive());
        } else {
            String[] files;
            // A single file becomes a one-element path array.
            if (ioo instanceof HdfsInputStreamFileObject) {
                files = new String[]{((HdfsInputStreamFileObject) ioo).getHdfsFileStatus().getHdfsPath()};
            } else if (isHdfsCollection(ioo)) {
                IOObjectCollection<HdfsInputStreamFileObject> source = asHdfsCollection(ioo);
                files = source.getObjects().stream().map(f -> f.getHdfsFileStatus().getHdfsPath()).toArray(String[]::new);
            } else {
                // Any other data, and no data at all since instanceof fails on null, sends an
                // empty file list.
                files = new String[0];
            }
            this.pushdownParams.setParameter(ProcessPushdownParameter.INPUT_FILES, files);
        }
    }

    /**
     * Checks the collection's element class rather than its current elements, so an empty
     * collection of HDFS files still matches.
     */
    private boolean isHdfsCollection(IOObject ioo) {
        return ioo instanceof IOObjectCollection
                && HdfsInputStreamFileObject.class.isAssignableFrom(((IOObjectCollection<?>) ioo).getElementClass(false));
    }

    /**
     * Unchecked cast, used only after isHdfsCollection has confirmed the element class.
     */
    @SuppressWarnings("unchecked")
    private IOObjectCollection<HdfsInputStreamFileObject> asHdfsCollection(IOObject ioo) {
        return (IOObjectCollection<HdfsInputStreamFileObject>) ioo;
    }

    @Override
    protected PortPairExtender createOutputExtender() {
        // Output ports mirror the inner sinks; metadata arriving there is adjusted below.
        return new ObsavoPortPairExtender("output", getSubprocess(0).getInnerSinks(), getOutputPorts(), false, true) {

            @Override
            protected MetaData transformMetaData(MetaData md) {
                MetaData transformed = super.transformMetaData(md);
                // An ExampleSet on an inner sink raises a setup warning and is announced outside
                // as a collection of that metadata; other metadata passes unchanged.
                if (md instanceof ExampleSetMetaData) {
                    LoopHdfsOperator.this.addError(new SimpleProcessSetupError(ProcessSetupError.Severity.WARNING, LoopHdfsOperator.this.getPortOwner(), "type_not_recommended", "large ExampleSet", "first output"));
                    return new CollectionMetaData(transformed.clone());
                } else {
                    return transformed;
                }
            }
        };
    }

    @Override
    protected HadoopExampleSet setupInOutPorts() throws OperatorException {
        // Index 0 is skipped because the first pair carries the HDFS files that setupSpecParams
        // reads.
        List<PortPairExtender.PortPair> pairs = inputExtender.getManagedPairs();
        for (PortPairExtender.PortPair portPair : pairs.subList(1, pairs.size())) {
            IOObject input = portPair.getInputPort().getAnyDataOrNull();
            if (input != null) {
                // A HadoopExampleSet is read into memory, limited by the nest's sample size, and
                // replaced by an in-memory example set before being sent on; a HiveTableException
                // aborts the operator.
                if (input instanceof HadoopExampleSet) {
                    LogService.getRoot().warning("HadoopExampleSet on the " + portPair.getInputPort().getName() + " port is processed in the memory.");
                    HadoopExampleSet furtherInputHes = (HadoopExampleSet) input;
                    try {
                        ExampleTable memoryTable = furtherInputHes.getExampleTable(this, this.getHiveHandler(), this.getObsavoNest().getSampleSize(), false);
                        input = ObsavoTools.createMemoryExampleSet(memoryTable, furtherInputHes);
                    } catch (HiveTableException ex) {
                        throw new OperatorException("MemoryExampleSet creation failed.", ex);
                    }
                }
                boolean deliveredNow = false;
                // Only inputs whose inner source is connected are kept; data on unconnected pairs
                // is dropped.
                if (portPair.getOutputPort().isConnected()) {
                    for (PortPairExtender.PortPair outputPair : outputExtender.getManagedPairs()) {
                        // Finds the output pair whose inner sink is wired directly to this inner
                        // source.
                        if (outputPair.getInputPort() == portPair.getOutputPort().getDestination()) {
                            // deliverIfPossible returns false in this class, so nothing is
                            // delivered here and the input is always added to inputIoObjects.
                            if (this.deliverIfPossible()) {
                                deliveredNow = true;
                                outputPair.getOutputPort().deliver(input);
                            }
                            break;
                        }
                    }
                    if (!deliveredNow) {
                        inputIoObjects.add(input);
                    }
                }
            }
        }
        // Returns null, as this operator has no main example set input.
        return null;
    }

    @Override
    protected void performAdditionalChecks() {
        super.performAdditionalChecks();
    }

    @Override
    protected boolean isExaOutputConnected() {
        return false;
    }

    @Override
    protected boolean deliverIfPossible() {
        return false;
    }

    @Override
    protected void handleUnknownRunnerError() throws UserError {
        super.handleUnknownRunnerError();
    }

    @Override
    public OperatorVersion[] getIncompatibleVersionChanges() {
        return ArrayUtils.add(super.getIncompatibleVersionChanges(), VERSION_OLD_MEMORY_PARAM_NAMES);
    }

}
