// Stand-in for the Hive Warehouse Connector (com.hortonworks.*): builds a session on a Spark session.
package com.hortonworks.hwc;

import org.apache.spark.sql.SparkSession;

public final class HiveWarehouseSession {

    private HiveWarehouseSession() {
    }

    public static Builder session(SparkSession spark) {
        return new Builder(spark);
    }

    public static final class Builder {

        private final SparkSession spark;

        private Builder(SparkSession spark) {
            this.spark = spark;
        }

        public com.hortonworks.spark.sql.hive.llap.HiveWarehouseSession build() {
            return new com.hortonworks.spark.sql.hive.llap.HiveWarehouseSession(spark);
        }
    }
}
