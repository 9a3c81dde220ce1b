/*
 * Runs a saved process once per input file on a Spark cluster and returns the gathered results to
 * the caller through a JSON file. The run starts from an argument file that holds an encoded
 * parameter object, which is copied into InputParams. The input files come either from an explicit
 * list or from an HDFS directory, optionally filtered and walked recursively. Each file name
 * becomes one RDD element handed to LoopHdfsExecutor, and the per-file results are merged on the
 * driver into output ports, macros and logs. On failure a JSON file describing the exception is
 * written instead, and a user error also leaves a flag file that makes any later attempt stop at
 * once.
 */
package eu.obsavo.spark;

import static eu.obsavo.spark.LoopHdfsCommon.debug;

import com.google.common.base.Strings;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.operator.IOObject;
import com.rapidminer.operator.IOObjectCollection;
import com.rapidminer.operator.UserError;

import eu.obsavo.spark.processrunner.ProcessRunner;
import eu.obsavo.transfer.BlobParameterTransferObject;
import eu.obsavo.transfer.ProcessExceptionTO;
import eu.obsavo.transfer.ProcessOutputTO;
import eu.obsavo.transfer.parameter.ProcessPushdownParameter;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.logging.LogRecord;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.LocatedFileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RemoteIterator;
import org.apache.spark.SparkConf;
import org.apache.spark.SparkException;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.Function;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoopHdfsRunner implements Serializable {
    private static final long serialVersionUID = -4613737228780470389L;

    public static final String APPNAME = "Loop HDFS";
    private static final Logger log = LoggerFactory.getLogger(LoopHdfsRunner.class);
    /**
     * Set only inside run before runJob is called, so runJob works only while run's Spark context
     * is open.
     */
    private JavaSparkContext sc;
    private final PartitionsCalculator calculator = new PartitionsCalculator();



    /**
     * encodedArgs[0] must name the argument file; an empty array fails with
     * ArrayIndexOutOfBoundsException before Spark starts.
     */
    public static void main(String[] encodedArgs) throws Throwable {
        debug("main start");
        new LoopHdfsRunner().run(encodedArgs);
    }

    private void run(String[] encodedArgs) throws Throwable {

        String ptoString = RunnerTools.readFromArgFile(encodedArgs[0]);

        @SuppressWarnings("unchecked")
        BlobParameterTransferObject<ProcessPushdownParameter> pto =
                new BlobParameterTransferObject<>(ptoString, ProcessPushdownParameter.class);

        debug("pto: " + pto);
        InputParams inputParams = setupParameterFromPTO(pto);

        debug("create spark conf");
        SparkConf sparkConf = new SparkConf().setAppName(APPNAME);
        debug("got spark conf");

        // The try-with-resources stops the context both after a successful write and after the
        // rethrow at the end of the catch block.
        try (JavaSparkContext sc = new JavaSparkContext(sparkConf)) {
            this.sc = sc;
            FileSystem fs = FileSystem.get(sc.hadoopConfiguration());

            // inputDir is replaced by the resolved form before any later use of it.
            inputParams.inputDir = RunnerTools.resolveInputDir(sc, inputParams.inputDir);

            // The flag path is potoDir with the suffix glued on without a separator, so potoDir
            // "/tmp/out" gives "/tmp/out_PROCESS_ERROR_FLAG", a sibling of the output directory
            // rather than a file inside it.
            boolean exists = fs.exists(new Path(inputParams.potoDir + "_PROCESS_ERROR_FLAG"));
            if(exists){
                //No point in retrying spark-submit - if the error was caused by invalid .rmp configuration. This retry should fail with the same UserError.
                throw new SparkException("UserError occured. Please check the logs in RapidMiner Studio or the the logs of the first Application attempt.");
            }

            //GC monitoring
            ExecutorGCMonitor monitor = new ExecutorGCMonitor();
            // The monitor is created outside this try so that the catch block can ask isJobKilled
            // even when monitoring is disabled.
            try {

                if(inputParams.monitorExecutorGC) {
                    System.out.println("Starting Executor Health Monitoring");
                    Integer lookbackSeconds = inputParams.gcMonitorLookbackSeconds;
                    Double gcThreshold = inputParams.gcMonitorGcTreshold;

                    // Process configuration entries override the transferred defaults, and a later
                    // matching entry wins over an earlier one; a value that fails to parse throws
                    // here and is reported by the catch block like any other failure.
                    for(scala.Tuple2<String,String> setting : inputParams.processConfiguration){
                        if("rapidminer.obsavo.spark.lookbacksecs".equals(setting._1)){
                            lookbackSeconds = Integer.parseInt(setting._2);
                        }
                        if("rapidminer.obsavo.spark.gctreshold".equals(setting._1)){
                            gcThreshold = Double.parseDouble(setting._2);
                        }
                    }

                    monitor.setLookbackSecs(lookbackSeconds);
                    monitor.setGcTreshold(gcThreshold);
                    monitor.listen(sc.sc());
                }else{
                    System.out.println("Executor Health Monitoring disabled");
                }

                PushdownRunner.OutputParams outputParams = runJob(inputParams);

                ProcessOutputTO poto =
                        new ProcessOutputTO(outputParams.partitionToAMD,
                                outputParams.ioObjects, outputParams.logRecords,
                                outputParams.macros);
                // A single element in a single partition makes saveAsTextFile write exactly one
                // part file holding the JSON.
                List<String> potoList = new ArrayList<>(1);
                potoList.add(poto.toJson());
                sc.parallelize(potoList, 1).saveAsTextFile(inputParams.potoDir);

            } catch (Throwable e) {
                // throwable may be swapped for the inner process's own exception below, and
                // whichever value it holds last is what gets rethrown.
                Throwable throwable = e;

                Map<String, List<LogRecord>> logRecords = null;
                ProcessExceptionWithLogs processExceptionWithLogs = PushdownTools.extractOriginalProcessExceptionWithLogs(throwable);
                boolean addUserErrorFlag = false;

                ProcessExceptionTO processExceptionTO;

                if (processExceptionWithLogs != null) { // inner process exited with exception
                    logRecords = processExceptionWithLogs.logRecords;
                    processExceptionTO = processExceptionWithLogs.processExceptionTO;
                    throwable = processExceptionTO.getProcessException();
                    if (throwable instanceof UserError) {
                        addUserErrorFlag = true;
                    }
                } else { //exception not coming from the inner process
                    //note that with OOM, we don't do much. There may be a chance to handle it: save checkpoint files from executors. At the moment we don't
                    if(monitor.isJobKilled()) {
                        System.out.println("GC Monitor killed the application or OOM. Returning with exception.");
                        sc.sc().requestExecutors(1);
                        processExceptionTO = new ProcessExceptionTO(new UserError(null, "spark.pushdown.oom"));
                    } else if ( (throwable.getMessage() != null) &&
                            throwable.getMessage().contains("ExecutorLostFailure") ){
                        //This issue should be resolved with monitor but nice to have an extra safety net or just better messages.
                        processExceptionTO = new ProcessExceptionTO(
                                new Exception("Process Pushdown possibly ran out of memory on the cluster."),
                                throwable.getStackTrace()
                        );
                    } else if (throwable instanceof UserError) {
                        processExceptionTO = new ProcessExceptionTO(throwable);
                        addUserErrorFlag = true;
                    } else {
                        // Generic failures keep only the original toString text and stack trace,
                        // wrapped in a plain Exception.
                        processExceptionTO = new ProcessExceptionTO(
                                new Exception(throwable.toString()),
                                throwable.getStackTrace());
                    }
                }

                // A failure output carries no IOObjects or macros, and logRecords stays null
                // unless the inner process supplied them.
                ProcessOutputTO poto = new ProcessOutputTO(logRecords, processExceptionTO);
                List<String> potoList = new ArrayList<>(1);
                potoList.add(poto.toJson());

                if (sc != null) {
                    sc.parallelize(potoList, 1).saveAsTextFile(inputParams.potoDir);
                }

                // The flag file is created empty, because the check at the start of run only tests
                // whether it exists.
                if(addUserErrorFlag){
                    // signal for the Process to not retry in case of UserError
                    FSDataOutputStream flagFile = null;
                    try {
                        FileSystem hdfs = FileSystem.get(sc.hadoopConfiguration());
                        flagFile = hdfs.create(new Path(inputParams.potoDir + "_PROCESS_ERROR_FLAG"));
                    } finally {
                        if (flagFile != null) {
                            flagFile.close();
                        }
                    }
                }
                // Rethrowing ends run with the failure after the error output and flag have been
                // written.
                throw throwable;
            }

        }

    }

    /**
     * Chooses among three modes: the explicit file list when no HDFS path is set, a recursive
     * listing filtered by FileStatusNameMatcher, or a flat listing that is globbed when a filter
     * is given. Only regular files survive, as full path strings.
     */
    private String[] getInputHdfsFiles(InputParams inputParams) throws IOException {
        if(Strings.isNullOrEmpty(inputParams.loop_hdfsPath)){
            return inputParams.loop_inputFiles;
        }
        FileSystem hdfs = FileSystem.get(new Configuration());
        List<FileStatus> files ;

        // A null loop_recursive counts as false.
        if( (inputParams.loop_recursive != null) && inputParams.loop_recursive ){
            RemoteIterator<LocatedFileStatus> iterator = hdfs.listFiles(new Path(inputParams.loop_hdfsPath), true);
            // An empty filter string is passed to the matcher as null.
            Predicate<FileStatus> filter = new FileStatusNameMatcher(Strings.emptyToNull(inputParams.loop_filter));
            files = new ArrayList<>();
            while(iterator.hasNext()){
                LocatedFileStatus file = iterator.next();
                if(filter.test(file)){
                    files.add(file);
                }
            }
        }else if(Strings.isNullOrEmpty(inputParams.loop_filter)){
            // Lists only direct children; directories among them are dropped by the isFile filter
            // below.
            files = Arrays.asList(hdfs.listStatus(new Path(inputParams.loop_hdfsPath)));
        }else {
            files = Arrays.asList(hdfs.globStatus(new Path(toGlob(inputParams.loop_hdfsPath, inputParams.loop_filter))));
        }
        return files.stream()
                .filter(FileStatus::isFile)
                .map(f -> f.getPath().toString())
                .toArray(i -> new String[i]);
    }

    private String toGlob(String path, String filter){
        String glob = Path.getPathWithoutSchemeAndAuthority(new Path(path)).toString();
        if(!glob.endsWith("/")){
            glob += "/";
        }
        return glob+filter;
    }

    private PushdownRunner.OutputParams runJob(InputParams inputParams) throws Throwable {
        debug("runJob start");
        String[] fileStatusList = getInputHdfsFiles(inputParams);
        int fileCount = fileStatusList.length;
        debug("files: " + fileCount);
        debug("files: " + Arrays.deepToString(fileStatusList));

        // The partition count is derived from the number of files and the requested number of
        // partitions.
        int numberOfPartitions = calculator.estimateNumberOfPartitions(fileCount, inputParams.numberOfPartitions);
        debug("Executing job using " + numberOfPartitions + " partitions");

        // Each element is one file name, so every file is processed by its own map call.
        JavaRDD<String> filesRDD = sc.parallelize(Arrays.asList(fileStatusList), numberOfPartitions);
        debug("filesRDD "+ filesRDD);
        debug("filesRDD count "+ filesRDD.count());
        // The intersection cast makes the lambda Serializable so Spark can ship it. It captures
        // inputParams and fileCount, so InputParams has to serialize as well. Null results from
        // runOnPartition are dropped.
        JavaRDD<LoopHdfsCommon.PartitionResult> resultRDD =
                filesRDD.map((Function<String, LoopHdfsCommon.PartitionResult> & Serializable)
                        fileName -> LoopHdfsExecutor.runOnPartition(fileName, inputParams, fileCount, inputParams.handleErrorType)
                ).filter(Objects::nonNull);

        debug("collect start");
        // collect pulls every per-file result into driver memory at once.
        List<LoopHdfsCommon.PartitionResult> resultList = resultRDD.collect();
        debug("result: " + resultRDD);
        resultList.forEach(r -> debug(() -> r.logs.toString()));
        PushdownRunner.OutputParams outputParams = new PushdownRunner.OutputParams();

        // The port count comes from the first result only. A result with fewer ports is skipped
        // for the missing ones, and extra ports beyond the first result's count are lost; for
        // example, a first result with 2 outputs drops the third output of a later one.
        int outputPortCount = resultList.isEmpty() ? 0 : resultList.get(0).outputs.size();
        List<IOObjectCollection<IOObject>> outputs =
                IntStream.range(0, outputPortCount)
                .mapToObj(portIndex -> {
                    IOObjectCollection<IOObject> portOutputs = new IOObjectCollection<>();
                    resultList.forEach(partitionResult -> {
                        if (portIndex < partitionResult.outputs.size()) {
                            IOObject ioo = partitionResult.outputs.getElementAt(portIndex);
                            debug("result " + portIndex + ": " + ioo.getClass().getCanonicalName());
                            // Each port collection gets one entry per result, in collect order,
                            // converted for transfer.
                            portOutputs.add(convertForTOSerialization(ioo));
                        }
                    });
                    return portOutputs;
                }).collect(Collectors.toList());

        outputParams.ioObjects = new ArrayList<>();
        outputParams.ioObjects.addAll(outputs);

        Map<String, String> macros = new HashMap<>();

        List<String> duplicateMacroKeys = new ArrayList<>();
        // A macro whose value differs between partitions is dropped.
        resultList.forEach(r -> r.macros.forEach((key, value) -> {
            if (macros.containsKey(key) && !Objects.equals(macros.get(key), value)) {
                duplicateMacroKeys.add(key);
            }
            macros.put(key, value);
        }));

        duplicateMacroKeys.forEach(macros::remove);

        // The partition macro carries a different value per file, so it is never returned even
        // when it happens to agree.
        if (inputParams.setPartitionMacro) {
            macros.remove(inputParams.partitionMacroName);
        }

        outputParams.macros = macros;

        outputParams.partitionToAMD = new HashMap<>();
        // Logs are keyed by result index, with "?" for a null index; toMap throws
        // IllegalStateException if two results share a key, such as two null indexes.
        outputParams.logRecords = resultList.stream().collect(Collectors.toMap(r -> Objects.isNull(r.index) ? "?" : r.index, r -> r.logs));

        return outputParams;
    }

    /**
     * Copies every transferred parameter into a fresh InputParams; the GC monitor and loop fields
     * are read later by run and getInputHdfsFiles.
     */
    private InputParams setupParameterFromPTO(BlobParameterTransferObject<ProcessPushdownParameter> pto) {


        InputParams inputParams = new InputParams();
        inputParams.handleErrorType = HandleErrorType.fromCode(pto.getParameterAsInteger(ProcessPushdownParameter.HANDLE_ERROR));
        inputParams.inputDir = pto.getParameterAsString(ProcessPushdownParameter.INPUT_DIR);
        // Only the first output directory is used, and an empty array throws
        // ArrayIndexOutOfBoundsException.
        inputParams.outputDir = pto.getParameterAsStringArray(ProcessPushdownParameter.OUTPUT_DIRS)[0];
        inputParams.tempDir = pto.getParameterAsString(ProcessPushdownParameter.TEMP_DIR);
        inputParams.potoDir = pto.getParameterAsString(ProcessPushdownParameter.POTO_DIR);
        inputParams.processXML = (String) pto.getParameterAsBlobTO(ProcessPushdownParameter.PROCESS_XML).getPayload();
        inputParams.partitioningAttributeName = pto.getParameterAsString(ProcessPushdownParameter.PARTITIONING_ATTRIBUTE);

        //GC monitoring of executors.
        inputParams.monitorExecutorGC = pto.getParameterAsBoolean(ProcessPushdownParameter.MONITOR_EXECUTOR_GC);
        inputParams.gcMonitorLookbackSeconds = pto.getParameterAsInteger(ProcessPushdownParameter.GCMONITOR_LOOKBACK_SECONDS);
        inputParams.gcMonitorGcTreshold = pto.getParameterAsDouble(ProcessPushdownParameter.GCMONITOR_GCTRESHOLD);

        @SuppressWarnings("unchecked")
        List<IOObject> maybeIoObjectList = (List<IOObject>) pto.getParameterAsBlobTO(ProcessPushdownParameter.IOOBJECTS).getPayload();
        inputParams.ioObjectList = new ArrayList<>();

        if (maybeIoObjectList != null) {
            for (IOObject ioObj : maybeIoObjectList) {
                inputParams.ioObjectList.add(ioObj);
            }
        }
        inputParams.connectionsXML = null;

        inputParams.processConfiguration = new ArrayList<>();
        String[] confKeys = pto.getParameterAsStringArray(ProcessPushdownParameter.ADDITIONAL_PROCESS_CONFIGURATION_KEYS);
        String[] confVals = pto.getParameterAsStringArray(ProcessPushdownParameter.ADDITIONAL_PROCESS_CONFIGURATION_VALUES);

        // Keys and values pair by index, so keys [a, b] with values [1] yield only (a, 1), and
        // surplus values are ignored.
        for (int i = 0; i < confKeys.length; i++) {
            if (confVals.length > i) { // keys without a value are skipped
                inputParams.processConfiguration.add(new scala.Tuple2<>(confKeys[i], confVals[i]));
                System.out.println("Setting parameters for process: (" + confKeys[i] + ", " + confVals[i] + ")");
            }
        }


        inputParams.macros = new HashMap<>();
        String[] macroNames = pto.getParameterAsStringArray(ProcessPushdownParameter.MACRO_NAMES);
        String[] macroValues = pto.getParameterAsStringArray(ProcessPushdownParameter.MACRO_VALUES);
        // Names pair with values by index as above, and a repeated name keeps the last value.
        for (int i = 0; i < macroNames.length; i++) {
            if (macroValues.length > i) { // names without a value are skipped
                inputParams.macros.put(macroNames[i], macroValues[i]);
                System.out.println("Setting macros for process: (" + macroNames[i] + ", " + macroValues[i] + ")");
            }
        }

        String[] extensionsFileNames = pto.getParameterAsStringArray(ProcessPushdownParameter.EXTENSIONS_USED);
        inputParams.extensionsUsed = Arrays.asList(extensionsFileNames);
        inputParams.numberOfPartitions = pto.getParameterAsInteger(ProcessPushdownParameter.NUMBER_OF_PARTITIONS);
        inputParams.setPartitionMacro = pto.getParameterAsBoolean(ProcessPushdownParameter.SET_PARTITION_MACRO);
        inputParams.partitionMacroName = pto.getParameterAsString(ProcessPushdownParameter.PARTITION_MACRO_NAME);


        inputParams.obsavoVersion = pto.getParameterAsString(ProcessPushdownParameter.OBSAVO_VERSION);
        inputParams.logLimit = pto.getParameterAsInteger(ProcessPushdownParameter.LOG_LIMIT);

        // not PUSHDOWN specific:
        inputParams.loop_inputFiles = pto.getParameterAsStringArray(ProcessPushdownParameter.INPUT_FILES);
        inputParams.loop_hdfsPath = pto.getParameterAsString(ProcessPushdownParameter.LOOP_HDFSPATH);
        inputParams.loop_filter = pto.getParameterAsString(ProcessPushdownParameter.LOOP_FILTER);
        inputParams.loop_recursive = pto.getParameterAsBoolean(ProcessPushdownParameter.LOOP_RECURSIVE);

        return inputParams;
    }

    /**
     * ExampleSets are passed through ProcessRunner.asExampleSetOrNull before being added to an
     * output port; every other IOObject is returned unchanged.
     */
    private static IOObject convertForTOSerialization(IOObject source) {
        IOObject resultObject;
        if (source instanceof ExampleSet) {
            ExampleSet es = (ExampleSet) source;
            debug("driver result exampleset table: " + es.getExampleTable().getClass().getCanonicalName());
            resultObject = ProcessRunner.asExampleSetOrNull(source);
        } else {
            resultObject = source;
        }
        return resultObject;
    }


}
