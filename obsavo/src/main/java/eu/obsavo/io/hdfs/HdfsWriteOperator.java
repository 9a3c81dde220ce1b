package eu.obsavo.io.hdfs;

/** The path rules of writing to HDFS. */
public final class HdfsWriteOperator {

    private HdfsWriteOperator() {
    }

    /** A guess from the text alone: a path ending in "/" or whose last part has no extension is a folder. */
    public static boolean isHdfsDir(String path) {
        return path.endsWith("/") || !new org.apache.hadoop.fs.Path(path).getName().contains(".");
    }
}
