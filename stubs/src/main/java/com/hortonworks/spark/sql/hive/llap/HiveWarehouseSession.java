// Stand-in for the Hive Warehouse Connector (com.hortonworks.*): runs Hive queries. The stand-in hands
// them on to the Spark session's own Hive support.
package com.hortonworks.spark.sql.hive.llap;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;

public class HiveWarehouseSession {

    private final SparkSession spark;

    public HiveWarehouseSession(SparkSession spark) {
        this.spark = spark;
    }

    public Dataset<Row> sql(String query) {
        return spark.sql(query);
    }

    /** Nothing to release: the Spark session is its owner's to stop. */
    public void close() {
    }
}
