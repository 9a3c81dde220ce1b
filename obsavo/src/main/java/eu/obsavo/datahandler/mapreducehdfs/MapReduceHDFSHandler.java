package eu.obsavo.datahandler.mapreducehdfs;

import eu.obsavo.connections.ObsavoConnectionEntry;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.GlobPattern;
import org.apache.hadoop.fs.LocatedFileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RemoteIterator;

/** The cluster's file system, opened with the connection's Hadoop configuration when first used. */
public class MapReduceHDFSHandler implements Closeable {

    private final ObsavoConnectionEntry connectionEntry;
    private FileSystem fileSystem;

    public MapReduceHDFSHandler(ObsavoConnectionEntry connectionEntry) {
        this.connectionEntry = connectionEntry;
    }

    public synchronized FileSystem getFileSystem() throws IOException {
        if (fileSystem == null) {
            fileSystem = FileSystem.newInstance(connectionEntry.getHadoopConfiguration());
        }
        return fileSystem;
    }

    /** The path itself, or a folder's entries, or with a glob the entries of the path matching it. */
    public HdfsFileStatus[] getFileStatus(String path, String glob) throws IOException {
        FileStatus[] statuses = glob.isEmpty() ? getFileSystem().listStatus(new Path(path)) : getFileSystem().globStatus(new Path(path, glob));
        return statuses == null ? new HdfsFileStatus[0] : Arrays.stream(statuses).map(HdfsFileStatus::new).toArray(HdfsFileStatus[]::new);
    }

    /** The files below the path at any depth whose names match the glob (any name when it is empty). */
    public HdfsFileStatus[] getFileStatusRecursive(String path, String glob) throws IOException {
        GlobPattern pattern = glob.isEmpty() ? null : new GlobPattern(glob);
        List<HdfsFileStatus> files = new ArrayList<>();
        for (RemoteIterator<LocatedFileStatus> it = getFileSystem().listFiles(new Path(path), true); it.hasNext(); ) {
            LocatedFileStatus status = it.next();
            if (pattern == null || pattern.matches(status.getPath().getName())) {
                files.add(new HdfsFileStatus(status));
            }
        }
        return files.toArray(new HdfsFileStatus[0]);
    }

    public InputStream getInputStream(String path) throws IOException {
        return getFileSystem().open(new Path(path));
    }

    /** Here the cluster is the local Spark master's: this machine. */
    public ClusterResources getClusterResources() throws IOException {
        return ClusterResources.ofThisMachine();
    }

    public ObsavoConnectionEntry getConnectionEntry() {
        return connectionEntry;
    }

    @Override
    public synchronized void close() throws IOException {
        if (fileSystem != null) {
            fileSystem.close();
            fileSystem = null;
        }
    }
}
