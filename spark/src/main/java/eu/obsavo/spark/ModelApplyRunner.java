/*
 * Runs a Spark job that reads its parameters from an argument file, registers a Hive table
 * function as a temporary Spark function, exposes a Hive input table as a temporary view, runs a
 * caller-supplied query over it and saves the result as a new table. main drives this sequence and
 * picks writeSpark or writeHiveFormat by the requested output format. If any step fails, the
 * exception message is written as text to a configured directory when possible, and the exception
 * is rethrown. The Hive and Spark sessions are closed in the finally block whenever they were
 * opened.
 */
package eu.obsavo.spark;

import com.hortonworks.spark.sql.hive.llap.HiveWarehouseSession;

import eu.obsavo.transfer.parameter.ParameterTransferObject;
import eu.obsavo.transfer.parameter.SparkModelApplyParameter;

import java.util.Arrays;
import java.util.List;

import org.apache.spark.SparkException;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Encoders;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SaveMode;
import org.apache.spark.sql.SparkSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModelApplyRunner {

	public static final String APPNAME = "Obsavo Spark Model Apply";
	/**
	 * The caller's query can reach the input rows only through this view name, because main
	 * registers the input table under it.
	 */
	public static final String APPLY_MODEL_INPUT_TABLE = "spark_apply_model_input";
	public static final String APPLY_MODEL_UDF_NAME = "spark_apply_model";
	public static final String APPLY_MODEL_UDF_CLASS = "eu.obsavo.datahandler.hive.udf.GenericUDTFApplyModel";

	/**
	 * While true, debug prints tagged lines to standard output alongside the logger output.
	 */
	private static boolean debug = true;
	private static final Logger log = LoggerFactory.getLogger(ModelApplyRunner.class);

	public static void main(String[] encodedArgs) throws SparkException {
		debug("runner start");
		log.info("Spark Apply Model starting");
		SparkSession spark = null;
		HiveWarehouseSession hive = null;
		String exceptionDir = null;
		try {
			debug("args:");
			debug(Arrays.deepToString(encodedArgs));

			// Only the first argument is read, as the path of the parameter file; an empty
			// argument array fails here, before any session exists, so no exception file is
			// written.
			ParameterTransferObject<SparkModelApplyParameter> pto = new ParameterTransferObject<>(
				RunnerTools.readFromArgFile(encodedArgs[0]),
				SparkModelApplyParameter.class);
			debug("pto:");
			debug(pto);

			log.info("Creating Spark Session");
			spark = SparkSession
			.builder()
			.appName("SparkModelApply")
			.enableHiveSupport()
			.config("spark.executor.userClassPathFirst", false)
			.getOrCreate();
			debug("hive:");

			log.info("Creating Hive Session");
			hive = com.hortonworks.hwc.HiveWarehouseSession
			.session(spark)
			.build();

			// The exception directory is known only from this point on, so a failure while
			// building the sessions is rethrown without writing an exception file.
			exceptionDir = pto.getParameterAsString(SparkModelApplyParameter.EXCEPTION_DIERCTORY);
			String query = pto.getParameterAsString(SparkModelApplyParameter.QUERY);
			String inputHiveTable = pto.getParameterAsString(SparkModelApplyParameter.INPUT_TABLE);
			String outputHiveTable = pto.getParameterAsString(SparkModelApplyParameter.OUTPUT_TABLE);
			String outputHiveTableFormat = pto.getParameterAsString(SparkModelApplyParameter.OUTPUT_TABLE_FORMAT);

			debug("register udf:");
			log.info("Registering Spark udf: {}", APPLY_MODEL_UDF_NAME, APPLY_MODEL_UDF_CLASS);
			// The function must be registered before the query runs so the query can call it;
			// being temporary, it lasts only for this Spark session.
			spark.sql(String.format("CREATE TEMPORARY FUNCTION %s AS '%s'",
				APPLY_MODEL_UDF_NAME,
				APPLY_MODEL_UDF_CLASS));

			debug("read input ");
			log.info("Reading input {}", inputHiveTable);
			// The input is read through the Hive Warehouse session but queried through Spark, so
			// the temporary view bridges the two sessions.
			Dataset<Row> inputDs = hive.sql("SELECT * FROM " + inputHiveTable);
			inputDs.createOrReplaceTempView(APPLY_MODEL_INPUT_TABLE);

			debug("execute apply ");
			log.info("Executing query {}", query);
			Dataset<Row> resultDs = spark.sql(query);

			debug("write output");
			log.info("Writing output table '{}' in '{}' format", outputHiveTable, outputHiveTableFormat);
			// formats Spark can write natively vs. formats written through a Hive serde, which also
			// takes any other format
			switch (outputHiveTableFormat) {
				case "orc":
				case "parquet":
				case "avro":
					writeSpark(resultDs, outputHiveTable, outputHiveTableFormat);
					break;
				case "text":
				case "rcfile":
				case "sequencefile":
				// Any other value also goes to writeHiveFormat; for example "csv" falls through
				// here and is then written with the ORC serde after a warning.
				default:
					writeHiveFormat(resultDs, outputHiveTable, outputHiveTableFormat);
					break;
			}

			debug("apply finish");
			log.info("Spark Apply Model sucecssful");
		} catch (Exception ex) {
			debug("exception");
			log.error("Spark Apply Model Exception: {}", ex);
			debug(ex.getMessage());
			if (spark != null && exceptionDir != null) {
				// String.valueOf turns a null message into the text "null", so a text line is
				// always produced.
				spark.createDataset(List.of(String.valueOf(ex.getMessage())), Encoders.STRING()).write().text(exceptionDir);
			}
			throw ex;
		} finally {
			debug("finally");
			if (hive != null)
				hive.close();
			if (spark != null)
				spark.stop();
		}
		// Reached only on success, since the catch block always rethrows.
		log.info("Spark Apply Model finished");
		debug("runner finish");
	}

	private static void writeSpark(Dataset<Row> ds, String tableName, String format) {
		log.info("Writing {} in '{}' format", tableName, format);
		// ErrorIfExists makes the write fail if the table already exists, so an existing table is
		// never replaced.
		ds.write().format(format).mode(SaveMode.ErrorIfExists).saveAsTable(tableName);
	}

	private static void writeHwc(Dataset<Row> ds, String tableName, String format) {
		log.info("Writing {} in '{}' format with HWC", tableName, format);
		ds.write()
			.format("com.hortonworks.spark.sql.hive.llap.HiveWarehouseConnector")
			.option("table", tableName)
			.option("fileformat", format)
			.mode(SaveMode.ErrorIfExists)
			.save();
	}

	/**
	 * Maps the format name to a Hive input format, output format and serde class, then saves a
	 * Hive-format table with them, falling back to ORC for unknown names.
	 */
	private static void writeHiveFormat(Dataset<Row> ds, String tableName, String outputHiveTableFormat) {
		log.info("Writing {} in 'hive' format using {} serde", tableName, outputHiveTableFormat);
		String inputFormat;
		String outputFormat;
		String serde;
		switch (outputHiveTableFormat) {
			case "orc":
				inputFormat = "org.apache.hadoop.hive.ql.io.orc.OrcInputFormat";
				outputFormat = "org.apache.hadoop.hive.ql.io.orc.OrcOutputFormat";
				serde = "org.apache.hadoop.hive.ql.io.orc.OrcSerde";
				break;
			case "parquet":
				inputFormat = "org.apache.hadoop.hive.ql.io.parquet.MapredParquetInputFormat";
				outputFormat = "org.apache.hadoop.hive.ql.io.parquet.MapredParquetOutputFormat";
				serde = "org.apache.hadoop.hive.ql.io.parquet.serde.ParquetHiveSerDe";
				break;
			case "sequencefile":
				inputFormat = "org.apache.hadoop.mapred.SequenceFileInputFormat";
				outputFormat = "org.apache.hadoop.hive.ql.io.HiveSequenceFileOutputFormat";
				serde = "org.apache.hadoop.hive.serde2.lazy.LazySimpleSerDe";
				break;
			case "text":
				inputFormat = "org.apache.hadoop.mapred.TextInputFormat";
				outputFormat = "org.apache.hadoop.hive.ql.io.HiveIgnoreKeyTextOutputFormat";
				serde = "org.apache.hadoop.hive.serde2.lazy.LazySimpleSerDe";
				break;
			case "rcfile":
				inputFormat = "org.apache.hadoop.hive.ql.io.RCFileInputFormat";
				outputFormat = "org.apache.hadoop.hive.ql.io.RCFileOutputFormat";
				serde = "org.apache.hadoop.hive.serde2.columnar.ColumnarSerDe";
				break;
			default:
				log.warn("Uknown output format {}, using ORC", outputHiveTableFormat);
				inputFormat = "org.apache.hadoop.hive.ql.io.orc.OrcInputFormat";
				outputFormat = "org.apache.hadoop.hive.ql.io.orc.OrcOutputFormat";
				serde = "org.apache.hadoop.hive.ql.io.orc.OrcSerde";
		}
		log.info("inputFormat: {}", inputFormat);
		log.info("outputFormat: {}", outputFormat);
		log.info("serde: {}", serde);
		// The three options tell Spark's Hive writer which storage classes the new table uses.
		ds.write().format("hive")
			.option("inputFormat", inputFormat)
			.option("outputFormat", outputFormat)
			.option("serde", serde)
			.mode(SaveMode.ErrorIfExists)
			.saveAsTable(tableName);
	}

	/**
	 * The object is concatenated into the line, so a null argument prints as "null".
	 */
	private static void debug(Object o) {
		if (debug)
			System.out.println("OBSAVO_DEBUG " + o);
	}
}
