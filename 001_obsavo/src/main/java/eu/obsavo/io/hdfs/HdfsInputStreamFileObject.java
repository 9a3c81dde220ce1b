package eu.obsavo.io.hdfs;

import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.nio.file.FileObject;

import eu.obsavo.datahandler.mapreducehdfs.HdfsFileStatus;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;

/** A file object over an open HDFS stream; asked for a file, it copies the stream to a local one. */
public class HdfsInputStreamFileObject extends FileObject {

    private static final long serialVersionUID = 1L;

    private final transient InputStream stream;
    private final HdfsFileStatus hdfsFileStatus;
    private File file;

    public HdfsInputStreamFileObject(InputStream stream, HdfsFileStatus hdfsFileStatus) {
        this.stream = stream;
        this.hdfsFileStatus = hdfsFileStatus;
        getAnnotations().putAll(HdfsFileAnnotations.getHdfsAnnotations(hdfsFileStatus));
    }

    public HdfsFileStatus getHdfsFileStatus() {
        return hdfsFileStatus;
    }

    @Override
    public InputStream openStream() throws OperatorException {
        try {
            return file != null ? Files.newInputStream(file.toPath()) : stream;
        } catch (IOException e) {
            throw new OperatorException("Cannot open " + file, e);
        }
    }

    @Override
    public synchronized File getFile() throws OperatorException {
        if (file == null) {
            try {
                File copy = File.createTempFile("hdfs", new org.apache.hadoop.fs.Path(hdfsFileStatus.getHdfsPath()).getName());
                copy.deleteOnExit();
                Files.copy(stream, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                file = copy;
            } catch (IOException e) {
                throw new OperatorException("Cannot copy " + hdfsFileStatus.getHdfsPath(), e);
            }
        }
        return file;
    }

    /** The annotations naming a file's HDFS origin. */
    public static final class HdfsFileAnnotations {

        private HdfsFileAnnotations() {
        }

        public static Map<String, String> getHdfsAnnotations(HdfsFileStatus status) {
            return Map.of("hdfs_path", status.getHdfsPath(), "hdfs_last_modified", String.valueOf(status.getLastModified()),
                    "hdfs_size", String.valueOf(status.getSize()));
        }
    }
}
