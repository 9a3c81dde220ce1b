package eu.obsavo.examples;

import eu.obsavo.datahandler.hive.udf.GenericUDTFApplyModelTest.SumModel;
import eu.obsavo.spark.ModelApplyRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;

import org.apache.spark.sql.SparkSession;

/**
 * Does the host's part for ModelApplyRunner: writes a model file (a test model playing the host's
 * learner: the sum of sepal_width and count decides "high" or "low") and creates the input table,
 * then runs the program with examples/model-apply/args.json and shows the output table.
 */
public class ModelApplyExample {

	public static void main(String[] args) throws Exception {
		File model = new File("target/model-apply/model.bin");
		model.getParentFile().mkdirs();
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(model))) {
			out.writeObject(new SumModel("low", "high"));
		}
		SparkSession spark = SparkSession.builder().enableHiveSupport().getOrCreate();
		spark.sql("CREATE TABLE IF NOT EXISTS flowers AS SELECT * FROM VALUES (1.5D, 2), (-4.0D, 1), (0.25D, 0) AS t(sepal_width, count)");
		spark.sql("DROP TABLE IF EXISTS predictions");
		spark.sql("SELECT * FROM flowers").show();

		ModelApplyRunner.main(new String[] { "examples/model-apply/args.json" });

		SparkSession.builder().enableHiveSupport().getOrCreate().sql("SELECT * FROM predictions").show();
	}
}
