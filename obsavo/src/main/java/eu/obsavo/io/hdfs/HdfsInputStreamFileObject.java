/*
 * Wraps an already open HDFS stream as a host file object, annotated with the path, modification
 * time and size from its status.
 */
package eu.obsavo.io.hdfs;

import com.rapidminer.operator.nio.file.FileObject;

import eu.obsavo.datahandler.mapreducehdfs.HdfsFileStatus;

import java.io.InputStream;
import java.util.Map;

/** A file object over an open HDFS stream. */
public class HdfsInputStreamFileObject extends FileObject {

    private static final long serialVersionUID = 1L;

    /**
     * Transient, so serializing the object keeps the status but not the stream.
     */
    private final transient InputStream stream;
    private final HdfsFileStatus hdfsFileStatus;

    public HdfsInputStreamFileObject(InputStream stream, HdfsFileStatus hdfsFileStatus) {
        this.stream = stream;
        this.hdfsFileStatus = hdfsFileStatus;
        getAnnotations().putAll(HdfsFileAnnotations.getHdfsAnnotations(hdfsFileStatus));
    }

    public HdfsFileStatus getHdfsFileStatus() {
        return hdfsFileStatus;
    }

    @Override
    public InputStream openStream() {
        // Returns the same stream object on each call, so a second reader gets only what the first
        // left unread.
        return stream;
    }

    /** The annotations naming a file's HDFS origin. */
    public static final class HdfsFileAnnotations {

        private HdfsFileAnnotations() {
        }

        /**
         * A status with size 1024 gives hdfs_size "1024"; all values are strings, and Map.of makes
         * the map immutable.
         */
        public static Map<String, String> getHdfsAnnotations(HdfsFileStatus status) {
            return Map.of("hdfs_path", status.getHdfsPath(), "hdfs_last_modified", String.valueOf(status.getLastModified()),
                    "hdfs_size", String.valueOf(status.getSize()));
        }
    }
}
