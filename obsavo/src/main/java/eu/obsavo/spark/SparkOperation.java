package eu.obsavo.spark;

/** The Spark programs that operators submit, by their main class. */
public enum SparkOperation {

    LoopHdfs("eu.obsavo.spark.LoopHdfsRunner");

    private final String mainClass;

    SparkOperation(String mainClass) {
        this.mainClass = mainClass;
    }

    public String getMainClass() {
        return mainClass;
    }
}
