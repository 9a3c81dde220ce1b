package eu.obsavo.datahandler.hdfs;

import java.io.Closeable;
import java.io.IOException;
import java.util.UUID;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/** A fresh path below /tmp/obsavo on the cluster's file system, for a job to create; removed on close. */
public class TempHDFSDirectory implements Closeable {

    private final FileSystem fileSystem;
    private final Path path;

    public TempHDFSDirectory(FileSystem fileSystem, String prefix) {
        this.fileSystem = fileSystem;
        this.path = fileSystem.makeQualified(new Path("/tmp/obsavo", prefix + "_" + UUID.randomUUID()));
    }

    public String getFullPath() {
        return path.toString();
    }

    @Override
    public void close() throws IOException {
        fileSystem.delete(path, true);
    }
}
