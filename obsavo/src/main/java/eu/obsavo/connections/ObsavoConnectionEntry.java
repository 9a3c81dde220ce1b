package eu.obsavo.connections;

import com.rapidminer.operator.AbstractIOObject;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.hadoop.conf.Configuration;

/**
 * A cluster connection: Hadoop properties (such as fs.defaultFS), Spark settings (keys starting
 * with "spark.", such as spark.master) and the operators' own settings (keys starting with
 * "obsavo."). It is stored as a properties file; `fs.defaultFS=file:///` makes the local file system
 * stand in for HDFS.
 */
public class ObsavoConnectionEntry extends AbstractIOObject {

    private static final long serialVersionUID = 1L;

    public static final Duration DEFAULT_SPARK_GC_MONITOR_LOOKBACK = Duration.ofSeconds(60);
    public static final String SPARK_RESOURCE_ALLOCATION_POLICY = "obsavo.spark.resource_allocation_policy";
    public static final String SPARK_GC_MONITOR_LOOKBACK_SECONDS = "obsavo.spark.gc_monitor_lookback_seconds";
    public static final String SPARK_GC_THRESHOLD = "obsavo.spark.gc_threshold";

    private final Properties properties;

    public ObsavoConnectionEntry(Properties properties) {
        this.properties = properties;
    }

    /** The connection stored in a properties file. */
    public static ObsavoConnectionEntry read(Path file) throws IOException {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(file)) {
            properties.load(reader);
        }
        return new ObsavoConnectionEntry(properties);
    }

    public Configuration getHadoopConfiguration() {
        Configuration configuration = new Configuration();
        properties.stringPropertyNames().stream().filter(key -> !key.startsWith("spark.") && !key.startsWith("obsavo."))
                .forEach(key -> configuration.set(key, properties.getProperty(key)));
        return configuration;
    }

    /** The settings of a Spark job on the connection: its Spark settings, its Hadoop properties as spark.hadoop.*. */
    public Map<String, String> getSparkSettings() {
        Map<String, String> settings = new TreeMap<>();
        properties.stringPropertyNames().stream().filter(key -> !key.startsWith("obsavo."))
                .forEach(key -> settings.put(key.startsWith("spark.") ? key : "spark.hadoop." + key, properties.getProperty(key)));
        return settings;
    }

    public SparkResourceAllocationPolicy getSparkResourceAllocationPolicy() {
        return SparkResourceAllocationPolicy.valueOf(properties.getProperty(SPARK_RESOURCE_ALLOCATION_POLICY, SparkResourceAllocationPolicy.DEFAULT.name()));
    }

    public Duration getSparkGCMonitorLookback() {
        String seconds = properties.getProperty(SPARK_GC_MONITOR_LOOKBACK_SECONDS);
        return seconds == null ? DEFAULT_SPARK_GC_MONITOR_LOOKBACK : Duration.ofSeconds(Long.parseLong(seconds));
    }

    public double getSparkGCThreshold() {
        return Double.parseDouble(properties.getProperty(SPARK_GC_THRESHOLD, "0.98"));
    }
}
