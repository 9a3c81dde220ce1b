package eu.obsavo.spark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import eu.obsavo.datahandler.hive.udf.GenericUDTFApplyModelTest.SumModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ModelApplyRunnerTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	static String query;

	/** Local Spark with its embedded Hive (metastore and warehouse in a temporary folder), the input table and the model. */
	@BeforeClass
	public static void hiveWithInputTableAndModel() throws Exception {
		String root = folder.getRoot().getPath();
		System.setProperty("spark.master", "local[2]");
		System.setProperty("spark.ui.enabled", "false");
		System.setProperty("spark.sql.warehouse.dir", root + "/warehouse");
		System.setProperty("spark.hadoop.javax.jdo.option.ConnectionURL", "jdbc:derby:;databaseName=" + root + "/metastore_db;create=true");
		System.setProperty("derby.system.home", root);
		File model = folder.newFile("model.bin");
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(model))) {
			out.writeObject(new SumModel("low", "high"));
		}
		query = "SELECT spark_apply_model('" + model + "', array('sepal_width', 'count'), 2, 'low', 'high', sepal_width, count) FROM spark_apply_model_input";
		session().sql("CREATE TABLE flowers AS SELECT * FROM VALUES (1.5D, 2), (-4.0D, 1), (0.25D, 0) AS t(sepal_width, count)");
	}

	@AfterClass
	public static void stopSpark() {
		session().stop();
	}

	static SparkSession session() {
		return SparkSession.builder().enableHiveSupport().getOrCreate();
	}

	static void apply(String query, String outputTable, String format) {
		File argFile = new File(folder.getRoot(), outputTable + ".json");
		String json = String.format("{\"QUERY\": \"%s\", \"INPUT_TABLE\": \"flowers\", \"OUTPUT_TABLE\": \"%s\", \"OUTPUT_TABLE_FORMAT\": \"%s\","
				+ " \"EXCEPTION_DIERCTORY\": \"%s\"}", query.replace("'", "\\u0027"), outputTable, format, folder.getRoot() + "/error_" + outputTable);
		try {
			Files.write(argFile.toPath(), json.getBytes(StandardCharsets.UTF_8));
			ModelApplyRunner.main(new String[] { argFile.getPath() });
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Each input row's label and confidences, as the model computes them from its values. */
	static void assertPredictions(String outputTable) {
		Map<Double, Row> rows = new java.util.HashMap<>();
		List<Row> output = session().table(outputTable).select("confidence_high", "predicted_label", "confidence_low").collectAsList();
		output.forEach(row -> rows.put(row.getDouble(0), row));
		assertEquals(3, rows.size());
		for (double score : new double[] { 3.5, -3.0, 0.25 }) {
			double p = SumModel.probability(score);
			Row row = rows.get(p);
			assertEquals(p >= 0.5 ? "high" : "low", row.getString(1));
			assertEquals(1 - p, row.getDouble(2), 1e-12);
		}
	}

	@Test
	public void appliesTheModelIntoAnOrcTable() {
		apply(query, "predictions_orc", "orc");

		assertPredictions("predictions_orc");
		assertEquals("orc", session().sql("DESCRIBE FORMATTED predictions_orc").filter("col_name = 'Provider'").first().getString(1));
	}

	@Test
	public void writesTheHiveTextFormatThroughItsSerde() {
		apply(query, "predictions_text", "text");

		assertPredictions("predictions_text");
		assertTrue(session().sql("SHOW CREATE TABLE predictions_text AS SERDE").first().getString(0).contains("TextInputFormat"));

		// a format not listed is written as ORC through the Hive serde
		apply(query, "predictions_other", "ORC");

		assertPredictions("predictions_other");
		assertTrue(session().sql("SHOW CREATE TABLE predictions_other AS SERDE").first().getString(0).contains("OrcSerde"));
	}

	@Test
	public void aFailingQueryLeavesItsMessageInTheExceptionDirectory() throws Exception {
		Exception error = assertThrows(Exception.class, () -> apply("SELECT * FROM no_such_table", "predictions_failed", "orc"));

		File[] written = new File(folder.getRoot(), "error_predictions_failed").listFiles((dir, name) -> name.startsWith("part-"));
		String message = new String(Files.readAllBytes(written[0].toPath()), StandardCharsets.UTF_8);
		assertTrue(message.contains("no_such_table"));
		assertTrue(error.getCause().getMessage().contains("no_such_table"));
	}
}
