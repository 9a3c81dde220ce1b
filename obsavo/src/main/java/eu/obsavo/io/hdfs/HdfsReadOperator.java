/*
 * Turns an HDFS path, a glob filter and a recursion flag into file objects delivered on one output
 * port, and predicts that port's metadata at design time from the same parameters. At run time,
 * outside a nest, doWork prepares the connection holder and opens a HadoopContext with a proxy
 * channel. It then lists the matching plain files and either wraps each one as an HDFS input
 * stream or passes them all to download, which copies them on a thread pool. Whether one object or
 * a ParametrizedFileObjectCollection is delivered depends on isReturnCollection and on whether the
 * listing found exactly the file named by the path. Connection lookups go to the surrounding nest
 * or to the operator's own HdfsConnectionHolder, depending on insideNest.
 */
package eu.obsavo.io.hdfs;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.rapidminer.operator.IOObject;
import com.rapidminer.operator.Operator;
import com.rapidminer.operator.OperatorDescription;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.ProcessStoppedException;
import com.rapidminer.operator.UserError;
import com.rapidminer.operator.nio.file.BinaryEntryFileObject;
import com.rapidminer.operator.nio.file.FileObject;
import com.rapidminer.operator.nio.file.SimpleFileObject;
import com.rapidminer.operator.ports.OutputPort;
import com.rapidminer.operator.ports.metadata.CollectionMetaData;
import com.rapidminer.operator.ports.metadata.GenerateNewMDRule;
import com.rapidminer.operator.ports.metadata.MetaData;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.parameter.ParameterTypeBoolean;
import com.rapidminer.parameter.ParameterTypeCategory;
import com.rapidminer.parameter.ParameterTypeDirectory;
import com.rapidminer.parameter.ParameterTypeRepositoryLocation;
import com.rapidminer.parameter.ParameterTypeString;
import com.rapidminer.parameter.UndefinedParameterError;
import com.rapidminer.parameter.conditions.BooleanParameterCondition;
import com.rapidminer.parameter.conditions.EqualTypeCondition;
import com.rapidminer.repository.BinaryEntry;
import com.rapidminer.repository.Folder;
import com.rapidminer.repository.MalformedRepositoryLocationException;
import com.rapidminer.repository.RepositoryException;
import com.rapidminer.repository.RepositoryLocation;
import com.rapidminer.repository.RepositoryLocationBuilder;
import com.rapidminer.repository.RepositoryManager;
import com.rapidminer.repository.versioned.BasicBinaryEntry;

import eu.obsavo.HdfsConnectionHolder;
import eu.obsavo.NewObsavoLicense;
import eu.obsavo.ObsavoConnectionHolder;
import eu.obsavo.ObsavoConnectionProvider;
import eu.obsavo.ObsavoOperator;
import eu.obsavo.connections.ObsavoConnectionEntry;
import eu.obsavo.connections.proxy.channel.ObsavoProxyChannel;
import eu.obsavo.datahandler.HadoopContext;
import eu.obsavo.datahandler.mapreducehdfs.HdfsFileStatus;
import eu.obsavo.datahandler.mapreducehdfs.MapReduceHDFSHandler;
import eu.obsavo.exception.NestNotFoundException;
import eu.obsavo.spark.IOTools;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

/**
 * Lists files under an HDFS path and outputs them either as open HDFS streams or, when download is
 * on, as copies in a temporary folder, a local folder or a repository folder. Inside a Obsavo nest
 * it takes the nest's connection, hides the connection and download parameters, and reads nothing.
 */
public class HdfsReadOperator extends Operator implements ObsavoConnectionProvider, ObsavoConnectionHolder.ObsavoConnectionParameterHandler {

    /**
     * Subfolder of java.io.tmpdir that serves as the base for the Temporary file destination.
     * Files keep their path relative to the HDFS base under it, so repeated runs reach the same
     * copies and isAlreadyDownloaded can skip them.
     */
    private static final String DOWNLOAD_TEMP_DIR = "hdfs_download";
    private static final String PARAMETER_HDFS_PATH = "HDFS path";
    private static final String PARAMETER_FILTER = "Filename filter";
    private static final String PARAMETER_RECURSIVE = "Recursive";
    private static final String PARAMETER_ALWAYS_RETURN_COLLECTION = "Result is collection";
    /**
     * Default value of the path parameter. getHdfsPath treats this value as unset and throws
     * UndefinedParameterError.
     */
    private static final String HDFS_PATH_HINT = "hdfs://";
    /**
     * Default value of the filter parameter. getFilter maps it to an empty string, and an empty
     * filter also counts as no filter when doWork detects an exact file.
     */
    private static final String FILTER_HINT = "*";
    private static final String PARAMETER_DOWNLOAD = "Download";
    private static final String PARAMETER_DOWNLOAD_TYPE = "Download destination";

    /**
     * Constants are declared in category order: each ordinal is the index the category parameter
     * stores and the index the dependency conditions compare against. Reordering them changes what
     * saved parameter values mean.
     */
    private enum DownloadType {
        TEMP_FILE("Temporary file"), LOCAL("Local folder"), REPOSITORY("Repository folder");
        private final String label;

        private DownloadType(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * Labels are built in ordinal order, so getDownloadType can index DownloadType.values() with
     * the parameter's int value.
     */
    private static final String[] DOWNLOAD_TYPES = Arrays.stream(DownloadType.values()).map(DownloadType::getLabel).toArray(String[]::new);
    private static final DownloadType DEFAULT_DOWNLOAD_TYPE = DownloadType.TEMP_FILE;

    private static final String PARAMETER_DOWNLOAD_FOLDER = "Download folder";
    private static final String PARAMETER_DOWNLOAD_REPOSITORY_LOCATION = "Repository folder";

    /**
     * The operator's own connection state, used only outside a nest. Inside a nest the connection
     * getters delegate to the nest instead.
     */
    private final ObsavoConnectionHolder connectionHolder;

    public OutputPort fileOutputPort = getOutputPorts().createPort("files");

    public HdfsReadOperator(OperatorDescription description) {
        super(description);
        this.connectionHolder = new HdfsConnectionHolder(this);

        // Design-time metadata that mirrors doWork's choice of object type and of single object
        // versus collection, without touching HDFS.
        getTransformer().addRule(new GenerateNewMDRule(fileOutputPort, FileObject.class) {
            @Override
            public void transformMD() {
                // If any parameter read here is undefined, the catch swallows the error and no
                // metadata is delivered at all.
                try {
                    Class<? extends IOObject> resultClass = HdfsInputStreamFileObject.class;

                    // Without download the port carries HdfsInputStreamFileObject. Local and
                    // temporary downloads yield a plain FileObject, and repository downloads yield
                    // a BinaryEntryFileObject.
                    if (isDownload()) {
                        switch (getDownloadType()) {
                            case LOCAL:
                            case TEMP_FILE:
                                resultClass = FileObject.class;
                                break;
                            case REPOSITORY:
                                resultClass = BinaryEntryFileObject.class;
                                break;
                            default:
                                break;
                        }
                    }
                    MetaData singleFileMetaData = new MetaData(resultClass);
                    // A single object is announced only when the collection flag is off and
                    // HdfsWriteOperator.isHdfsDir does not judge the raw path parameter to be a
                    // directory. Otherwise the metadata is wrapped as a collection.
                    MetaData toDeliver = isReturnCollection() || !isExactFileHintByParameters() ?
                            new CollectionMetaData(singleFileMetaData) :
                            singleFileMetaData;
                    toDeliver.addToHistory(fileOutputPort);
                    fileOutputPort.deliverMD(toDeliver);
                } catch (UndefinedParameterError ignored) {
                    // NO-OP
                }
            }
        });
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        // Required parameter whose default is the hint, so leaving it untouched still fails in
        // getHdfsPath.
        ParameterType path = new ParameterTypeString(PARAMETER_HDFS_PATH, "Hdfs path (file or folder)", HDFS_PATH_HINT);
        path.setOptional(false);
        ParameterType filter = new ParameterTypeString(PARAMETER_FILTER, "filename filter (glob)", FILTER_HINT);
        filter.setExpert(false);
        ParameterType recursive = new ParameterTypeBoolean(PARAMETER_RECURSIVE, "recursive", false, true);
        // Defaults to true, so a single file is delivered only after the user turns this off.
        ParameterType resultCollection = new ParameterTypeBoolean(PARAMETER_ALWAYS_RETURN_COLLECTION, "Always return the result as a collection, even if no files are found (empty collection).", true, true);
        ParameterType download = new ParameterTypeBoolean(PARAMETER_DOWNLOAD, "download files", false, false);
        ParameterType downloadType = new ParameterTypeCategory(PARAMETER_DOWNLOAD_TYPE, "destination", DOWNLOAD_TYPES, DEFAULT_DOWNLOAD_TYPE.ordinal(), false);
        // Destination is shown only while Download is true. The repository folder and the download
        // folder each appear only when their destination index is selected.
        downloadType.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_DOWNLOAD, true, true));
        ParameterType repositoryLocation = new ParameterTypeRepositoryLocation(PARAMETER_DOWNLOAD_REPOSITORY_LOCATION, "Repository folder", false, true, false, true, false, true);
        repositoryLocation.setExpert(false);
        repositoryLocation.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_DOWNLOAD_TYPE, DOWNLOAD_TYPES, true, DownloadType.REPOSITORY.ordinal()));
        ParameterType downloadFolder = new ParameterTypeDirectory(PARAMETER_DOWNLOAD_FOLDER, "Download directory", false);
        downloadFolder.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_DOWNLOAD_TYPE, DOWNLOAD_TYPES, true, DownloadType.LOCAL.ordinal()));

        List<ParameterType> parameters = new ArrayList<>();
        // Inside a nest the connection comes from the nest, so its parameters are left out. The
        // download parameters below are left out as well, matching doWork, which lists nothing
        // there.
        if (outsideNest()) {
            parameters.addAll(connectionHolder.getConnectionParameter());
        }
        parameters.add(path);
        parameters.add(filter);
        parameters.add(recursive);
        parameters.add(resultCollection);
        if (outsideNest()) {
            parameters.add(download);
            parameters.add(downloadType);
            parameters.add(repositoryLocation);
            parameters.add(downloadFolder);
        }
        return parameters;
    }

    @Override
    public void doWork() throws OperatorException {
        logNote("Read HDFS start " + this.getName() + " " + this.hashCode());
        // The license check runs before any parameter is read; an incompatible license fails the
        // operator with UserError 1403.
        String error = NewObsavoLicense.getIncompatibleStudioLicenseErrorIfApplicable();
        if (error != null) {
            throw new UserError(this, 1403, error);
        }
        String hdfsPathParam = getHdfsPath();
        String filterParam = getFilter();
        boolean isRecursive = getParameterAsBoolean(PARAMETER_RECURSIVE);
        // Stays false inside a nest, where no listing happens. Because isReturnCollection is
        // always true there, an empty collection is delivered.
        boolean isExactFileSpecified = false;
        // The collection records the path, filter and recursion flag it was produced from, and it
        // is created even when nothing gets added to it.
        ParametrizedFileObjectCollection resultCollection = new ParametrizedFileObjectCollection(hdfsPathParam, filterParam, isRecursive);

        if (outsideNest()) {
            // The holder is reset, initialized and passed through in this order before
            // getHadoopContext is called below.
            connectionHolder.resetHadoopContext();
            connectionHolder.initializeConnectionEntry();
            connectionHolder.getConnectionSelector().passDataThrough();

            // The context and the proxy are opened together and closed in reverse order when the
            // block ends, including after an IOException.
            try (HadoopContext hadoopContext = getHadoopContext();
                 ObsavoProxyChannel.ProxyHandle proxy = hadoopContext.startProxyChannel()) {
                MapReduceHDFSHandler hdfsHandler = hadoopContext.getMapReduceHDFSHandler();
                HdfsFileStatus[] files = isRecursive ?
                        hdfsHandler.getFileStatusRecursive(hdfsPathParam, filterParam) :
                        hdfsHandler.getFileStatus(hdfsPathParam, filterParam);
                // Directories are dropped here, so every entry left in files is a plain file.
                files = Arrays.stream(files).filter(HdfsFileStatus::isFile).toArray(HdfsFileStatus[]::new);
                isExactFileSpecified = filterParam.isBlank() &&
                        files.length == 1 &&
                        files[0].isFile() &&
                        getSimplePath(hdfsPathParam).equals(getSimplePath(files[0].getHdfsPath()));

                if (isDownload()) {
                    download(hdfsPathParam, isExactFileSpecified, resultCollection, hdfsHandler, files);
                } else {
                    // Each stream is opened now and handed to its file object unread.
                    for (HdfsFileStatus file : files) {
                        if (file.isFile()) {
                            FileObject item = new HdfsInputStreamFileObject(hdfsHandler.getInputStream(file.getHdfsPath()),
                                    file);
                            resultCollection.add(item);
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                // An IOException from the listing or from opening a stream becomes the
                // hdfs_read_io error carrying the path parameter.
                throw new UserError(this, e, "hdfs_read_io", hdfsPathParam);
            }
        }

        // isProcessStopped turns a stop into a boolean, so a stop caught inside download also
        // skips delivery here instead of delivering a partial result.
        if (!isProcessStopped()) {
            // A single object is delivered only for an exact file with the collection flag off;
            // getElement(0, false) takes the first, and only, element.
            if (isExactFileSpecified && !isReturnCollection()) {
                fileOutputPort.deliver(resultCollection.getElement(0, false));
            } else {
                fileOutputPort.deliver(resultCollection);
            }
        }
        logNote("Read HDFS finished");
    }

    /**
     * Non-throwing form of checkForStop. It is passed as the stop callback to the IOTools copy
     * helpers on worker threads, and doWork uses it before delivery.
     */
    private boolean isProcessStopped() {
        try {
            checkForStop();
            return false;
        } catch (ProcessStoppedException e) {
            return true;
        }
    }

    /**
     * Files with a matching copy at the destination are added at once; the rest are copied on up
     * to 10 threads and added after all submissions, in submission order. With cached b and new a
     * and c the result is [b, a, c]. A failed copy is logged and left out of the result; a single
     * requested file delivered on its own fails the operator instead.
     */
    private void download(String hdfsPathParam, boolean isExactFileSpecified, ParametrizedFileObjectCollection resultCollection, MapReduceHDFSHandler hdfsHandler, HdfsFileStatus[] files) throws ProcessStoppedException, UndefinedParameterError, UserError, MalformedRepositoryLocationException {
        // Caps the number of parallel copies. All futures are collected first and only then
        // awaited, in order.
        int nThreads = 10;
        // Threads are named hdfs-download-0, hdfs-download-1 and so on; the finally block's
        // shutdownNow ends the pool on every exit path.
        ExecutorService executor = Executors.newFixedThreadPool(nThreads, new ThreadFactoryBuilder().setNameFormat("hdfs-download-%d").build());
        try {
            List<Future<FileObject>> futures = new ArrayList<>();
            // Read once for all files. It is not null here, because doWork calls download only
            // when isDownload is true.
            DownloadType downloadType = getDownloadType();
            for (HdfsFileStatus hdfsFile : files) {
                if (hdfsFile.isFile()) {
                    // Checked per file. A stop throws ProcessStoppedException, which the outer
                    // catch handles, and no further files are submitted.
                    checkForStop();
                    // Builds a local Path from the HDFS path with its scheme and authority
                    // removed, normalized so that relativize below works on plain components.
                    Path hdfsPath = Paths.get(getSimplePath(hdfsFile.getHdfsPath()).toString()).normalize();
                    final Path relativePath;
                    // An exact file lands directly under the destination base by its name.
                    // Otherwise the path relative to the HDFS base keeps the subfolders; for
                    // example, base /data and file /data/x/a.csv give x/a.csv.
                    if (isExactFileSpecified) {
                        relativePath = hdfsPath.getFileName();
                    } else {
                        Path hdfsBase = Paths.get(getSimplePath(hdfsPathParam).toString()).normalize();
                        relativePath = hdfsBase.relativize(hdfsPath);
                    }

                    if (DownloadType.REPOSITORY.equals(downloadType)) {
                        // Joined with '/' so the repository sub-path does not depend on the
                        // platform's file separator.
                        String subPath = toRepositoryPath(relativePath);
                        RepositoryLocation repoBase = getParameterAsRepositoryLocationFolder(PARAMETER_DOWNLOAD_REPOSITORY_LOCATION);
                        RepositoryLocation repoPath = new RepositoryLocationBuilder().buildFromParentLocation(repoBase, subPath);
                        // Resolved again as a location for BasicBinaryEntry data, and used both
                        // for the result object and for the entry lookup.
                        final RepositoryLocation location = RepositoryLocation.getRepositoryLocationData(repoPath.toString(), this, BasicBinaryEntry.class);

                        // refresh the base folder so that cached repository contents are up to date
                        try {
                            // A refresh failure is ignored, and the cache check below then runs
                            // against whatever the repository currently reports.
                            Folder baseFolder = repoBase.locateFolder();
                            if (baseFolder != null) {
                                baseFolder.refresh();
                            }
                        } catch (RepositoryException ignored) {
                            // NO-OP
                        }

                        // A cached entry counts only if its name, size and date all match the HDFS
                        // file. It is added at once, ahead of every copied file.
                        if (isAlreadyDownloaded(hdfsFile, repoPath)) {
                            logNote(String.format("Already downloaded '%s' to '%s', skipping, using local file", hdfsFile.getHdfsPath(), location));
                            FileObject resultObject = new BinaryEntryFileObject(location);
                            resultObject.getAnnotations().putAll(HdfsInputStreamFileObject.HdfsFileAnnotations.getHdfsAnnotations(hdfsFile));
                            resultCollection.add(resultObject);
                        } else {
                            try {
                                // The entry is obtained or created on the calling thread, so a
                                // repository error fails the operator with error 315 before that
                                // copy starts. Only the byte copy runs on the pool.
                                BinaryEntry repositoryEntry = RepositoryManager.getInstance(getProcess().getRepositoryAccessor()).getOrCreateBinaryEntry(location);
                                futures.add(executor.submit(() -> {
                                    FileObject resultObject = new BinaryEntryFileObject(location);
                                    // Both streams are closed when this block ends, before the
                                    // stored entry is located below.
                                    try (final InputStream in = hdfsHandler.getInputStream(hdfsFile.getHdfsPath());
                                         final OutputStream out = repositoryEntry.openOutputStream()) {
                                        logNote(String.format("Started downloading '%s' to '%s'", hdfsFile.getHdfsPath(), location));
                                        // The copy is handed isProcessStopped so it can notice a
                                        // stop while it runs.
                                        IOTools.copyStreamSynchronously(in, out, this::isProcessStopped);
                                        logNote(String.format("Finished downloading '%s' to '%s'", hdfsFile.getHdfsPath(), location));
                                        resultObject.getAnnotations().putAll(HdfsInputStreamFileObject.HdfsFileAnnotations.getHdfsAnnotations(hdfsFile));
                                    } catch (InterruptedIOException e) {
                                        logWarning("Interrupted during downloading to repository path: " + location);
                                        try {
                                            repositoryEntry.delete();
                                        } catch (RepositoryException re) {
                                            logWarning("Error during removing interrupted download: " + re);
                                        }
                                        return null;
                                    }
                                    // The stored file's time is set to the HDFS modification time.
                                    // An IOException here propagates out of the task and surfaces
                                    // as an ExecutionException in the loop below.
                                    BasicBinaryEntry entry = (BasicBinaryEntry) location.locateData();
                                    Files.setLastModifiedTime(entry.getRepositoryAdapter().getRealPath(entry), FileTime.fromMillis(hdfsFile.getLastModified()));
                                    return resultObject;
                                }));
                            } catch (RepositoryException e) {
                                throw new UserError(this, 315, location, e);
                            }
                        }
                    } else {
                        String localBase;
                        // Local uses the chosen folder; the temporary destination uses
                        // java.io.tmpdir plus hdfs_download.
                        if (DownloadType.LOCAL.equals(downloadType)) {
                            localBase = getParameterAsString(PARAMETER_DOWNLOAD_FOLDER);
                        } else {
                            localBase = Paths.get(System.getProperty("java.io.tmpdir"), DOWNLOAD_TEMP_DIR).toString();
                        }
                        // For example, base /tmp/hdfs_download plus x/a.csv gives
                        // /tmp/hdfs_download/x/a.csv.
                        final Path localPath = Paths.get(localBase, relativePath.toString());
                        // A local copy counts as cached only if it exists and has the same file
                        // name, the same modification time to the millisecond and the same size.
                        if (isAlreadyDownloaded(hdfsFile, localPath)) {
                            logNote(String.format("Already downloaded '%s' to from '%s', skipping, using local file", hdfsFile.getHdfsPath(), localPath));
                            FileObject resultObject = new SimpleFileObject(localPath.toFile());
                            resultObject.getAnnotations().putAll(HdfsInputStreamFileObject.HdfsFileAnnotations.getHdfsAnnotations(hdfsFile));
                            resultCollection.add(resultObject);
                        } else {
                            futures.add(executor.submit(() -> {
                                FileObject resultObject;
                                try (final InputStream in = hdfsHandler.getInputStream(hdfsFile.getHdfsPath())) {
                                    logNote(String.format("Started downloading '%s' to '%s'", hdfsFile.getHdfsPath(), localPath));
                                    // Parent folders are created first, so nested relative paths
                                    // such as x/a.csv can be written.
                                    Files.createDirectories(localPath.getParent());
                                    IOTools.forceWriteFile(in, Paths.get(localBase), localPath, this::isProcessStopped);
                                    logNote(String.format("Finished downloading '%s' to '%s'", hdfsFile.getHdfsPath(), localPath));

                                    // Setting the time is best effort and a failure only warns.
                                    // Without it, the next run's millisecond comparison in
                                    // isAlreadyDownloaded fails and the file is copied again.
                                    try {
                                        Files.setLastModifiedTime(localPath, FileTime.fromMillis(hdfsFile.getLastModified()));
                                    } catch (IOException e) {
                                        logWarning("Could not set last modification time for " + localPath);
                                    }

                                    resultObject = new SimpleFileObject(localPath.toFile());
                                    resultObject.getAnnotations().putAll(HdfsInputStreamFileObject.HdfsFileAnnotations.getHdfsAnnotations(hdfsFile));
                                } catch (InterruptedIOException e) {
                                    logWarning("Interrupted during downloading local file: " + localPath);
                                    try {
                                        Files.deleteIfExists(localPath);
                                    } catch (IOException ioe) {
                                        logWarning("Error during removing interrupted download: " + ioe);
                                    }
                                    return null;
                                }
                                return resultObject;
                            }));
                        }
                    }
                }
            }
            // Results are awaited in submission order and appended after the cached entries.
            // checkForStop after each get leaves the loop once the process is stopped.
            for (Future<FileObject> future : futures) {
                try {
                    FileObject result = future.get();
                    checkForStop();
                    resultCollection.add(result);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                    logError("Download exception: " + e);
                    if (isExactFileSpecified && !isReturnCollection()) {
                        throw new UserError(this, e.getCause(), "hdfs_read_io", hdfsPathParam);
                    }
                }
            }
        } catch (ProcessStoppedException e) {
            // The stop is swallowed here, and doWork's own stop check then skips delivery.
            logNote("Process stopped, cancelling downloads");
        } finally {
            if (executor != null) {
                // Interrupts copies that are still running or queued; copies that surface this as
                // InterruptedIOException remove their partial output.
                executor.shutdownNow();
            }
        }
    }

    private boolean isDownload() {
        return getParameterAsBoolean(PARAMETER_DOWNLOAD);
    }

    /**
     * Always true inside a nest, whatever the parameter says.
     */
    private boolean isReturnCollection() {
        return getParameterAsBoolean(PARAMETER_ALWAYS_RETURN_COLLECTION) || insideNest();
    }

    /**
     * Used only by the metadata rule, which has no listing and so judges the path string alone.
     */
    private boolean isExactFileHintByParameters() throws UndefinedParameterError {
        return !isReturnCollection() && !HdfsWriteOperator.isHdfsDir(getParameterAsString(PARAMETER_HDFS_PATH));
    }

    /**
     * Returns null when download is off; the metadata rule's switch runs only after isDownload has
     * returned true.
     */
    private DownloadType getDownloadType() throws UndefinedParameterError {
        if (isDownload()) {
            return DownloadType.values()[getParameterAsInt(PARAMETER_DOWNLOAD_TYPE)];
        }
        return null;
    }

    /**
     * Any IOException, for example from Files.size, yields false, so the file is simply copied
     * again.
     */
    private boolean isAlreadyDownloaded(HdfsFileStatus hdfsFile, Path localPath) {
        try {
            return Files.exists(localPath)
                    && new org.apache.hadoop.fs.Path(hdfsFile.getHdfsPath()).getName().equals(localPath.getFileName().toString())
                    && hdfsFile.getLastModified() == localPath.toFile().lastModified()
                    && hdfsFile.getSize() == Files.size(localPath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * A missing entry or a RepositoryException yields false; otherwise the name, size and date
     * must all equal the HDFS values.
     */
    private boolean isAlreadyDownloaded(HdfsFileStatus hdfsFile, RepositoryLocation location) {
        try {
            BasicBinaryEntry repoFile = (BasicBinaryEntry) location.locateData();
            return repoFile != null
                    && new org.apache.hadoop.fs.Path(hdfsFile.getHdfsPath()).getName().equals(repoFile.getName())
                    && hdfsFile.getSize() == repoFile.getSize()
                    && hdfsFile.getLastModified() == repoFile.getDate();
        } catch (RepositoryException e) {
            return false;
        }
    }

    /**
     * Maps the hint "*" to an empty string, which the listing receives and which marks no filter
     * for exact-file detection.
     */
    private String getFilter() throws UndefinedParameterError {
        String paramValue = getParameterAsString(PARAMETER_FILTER);
        if (FILTER_HINT.equals(paramValue)) {
            return "";
        }
        return paramValue;
    }

    private String getHdfsPath() throws UndefinedParameterError {
        String hdfsPathParam = getParameterAsString(PARAMETER_HDFS_PATH);
        if (HDFS_PATH_HINT.equals(hdfsPathParam)) {
            throw new UndefinedParameterError(PARAMETER_HDFS_PATH);
        }
        return hdfsPathParam;
    }

    /**
     * Joins path components with '/'; for example, a relative path with the components x and a.csv
     * becomes "x/a.csv" on any platform.
     */
    private static String toRepositoryPath(Path path) {
        return StreamSupport.stream(path.spliterator(), false)
                .map(Path::toString)
                .collect(Collectors.joining("/"));
    }

    public static org.apache.hadoop.fs.Path getSimplePath(String pathString) {
        return org.apache.hadoop.fs.Path.getPathWithoutSchemeAndAuthority(new org.apache.hadoop.fs.Path(pathString));
    }

    /**
     * Resolves file against parent as a Hadoop Path first, then strips the scheme and authority
     * from the result.
     */
    public static org.apache.hadoop.fs.Path getSimplePath(String parent, String file) {
        return org.apache.hadoop.fs.Path.getPathWithoutSchemeAndAuthority(new org.apache.hadoop.fs.Path(parent, file));
    }

    /**
     * Inside a nest the entry comes from the nest's Hadoop context; otherwise it comes from this
     * operator's holder.
     */
    @Override
    public ObsavoConnectionEntry getCurrentConnection() {
        if (insideNest()) {
            return ObsavoOperator.getHadoopContext(this).getConnectionEntry();
        } else {
            return connectionHolder.getCurrentConnection();
        }
    }

    /**
     * Inside a nest without a nest to be found, this throws IllegalStateException instead of
     * returning null.
     */
    @Override
    public HadoopContext getHadoopContext() {
        if (insideNest()) {
            try {
                return ObsavoOperator.checkObsavoNest(this).getHadoopContext();
            } catch (NestNotFoundException e) {
                throw new IllegalStateException("Nonest insidenest");
            }
        } else {
            return connectionHolder.getHadoopContext();
        }
    }

    /**
     * Same routing as getHadoopContext, so nested operators share the nest's connection holder.
     */
    @Override
    public ObsavoConnectionHolder getConnectionHolder() {
        if (insideNest()) {
            try {
                return ObsavoOperator.checkObsavoNest(this).getConnectionHolder();
            } catch (NestNotFoundException e) {
                throw new IllegalStateException("Nonest insidenest");
            }
        }
        return connectionHolder;
    }

    /**
     * Evaluated on every call, so the parameter list and doWork follow the operator's current
     * placement.
     */
    private boolean insideNest() {
        return ObsavoOperator.isInsideObsavoNest(this);
    }

    private boolean outsideNest() {
        return !insideNest();
    }
}
