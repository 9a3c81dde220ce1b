package eu.obsavo.datahandler.mapreducehdfs;

import java.io.Serializable;

import org.apache.hadoop.fs.FileStatus;

/** What the file system tells of a file or folder. */
public class HdfsFileStatus implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String hdfsPath;
    private final boolean file;
    private final long lastModified;
    private final long size;

    public HdfsFileStatus(FileStatus status) {
        hdfsPath = status.getPath().toString();
        file = status.isFile();
        lastModified = status.getModificationTime();
        size = status.getLen();
    }

    /** The full path, with scheme and authority. */
    public String getHdfsPath() {
        return hdfsPath;
    }

    public boolean isFile() {
        return file;
    }

    /** In milliseconds. */
    public long getLastModified() {
        return lastModified;
    }

    public long getSize() {
        return size;
    }
}
