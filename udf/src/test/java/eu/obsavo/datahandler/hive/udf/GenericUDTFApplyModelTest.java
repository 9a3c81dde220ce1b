package eu.obsavo.datahandler.hive.udf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.rapidminer.example.Attribute;
import com.rapidminer.example.Attributes;
import com.rapidminer.example.Example;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.example.table.ExampleTable;
import com.rapidminer.operator.AbstractIOObject;
import com.rapidminer.operator.Model;
import com.rapidminer.operator.clustering.ClusterModel;
import com.rapidminer.tools.Ontology;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.hive.ql.exec.UDFArgumentTypeException;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoFactory;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.Text;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GenericUDTFApplyModelTest {

	/**
	 * Each test gets a fresh folder; newFile fails if the name already exists, so apply can run
	 * only once per test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Plays the host's learner: the score is the sum of the regular attributes' values. */
	public static class SumModel extends AbstractIOObject implements Model {
		final ExampleSet header = trainingHeader();
		final String[] classes;

		public SumModel(String... classes) {
			this.classes = classes;
		}

		/**
		 * Adds the example's value for every attribute the set iterates; the row {1.5, 2} gives
		 * 3.5.
		 */
		static double score(ExampleSet set, Example example) {
			double sum = 0;
			for (Attribute regular : set.getAttributes()) {
				sum += example.getValue(regular);
			}
			return sum;
		}

		/**
		 * Logistic function: probability(0) is exactly 0.5, so a score of 0 predicts index 1.
		 */
		public static double probability(double score) {
			return 1 / (1 + Math.exp(-score));
		}

		@Override
		public ExampleSet apply(ExampleSet set) {
			// Classes are mapped in the order given, so index 0 is the first class ("low") and
			// index 1 the second ("high"); the loop reads confidences.get(1), so a classifier
			// needs at least two classes.
			Attribute prediction = add(set, "prediction(label)", classes.length > 0 ? Ontology.NOMINAL : Ontology.REAL, Attributes.PREDICTION_NAME);
			List<Attribute> confidences = new ArrayList<>();
			for (String value : classes) {
				prediction.getMapping().mapString(value);
				confidences.add(add(set, "confidence(" + value + ")", Ontology.REAL, Attributes.CONFIDENCE_NAME + "_" + value));
			}
			for (Example example : set) {
				double score = score(set, example);
				if (classes.length == 0) {
					example.setValue(prediction, score);
				} else {
					double p = probability(score);
					// Row {1.5, 2}: score 3.5, p about 0.97, prediction 1, which is "high", with
					// confidences 1 - p and p; row {-4.0, 1}: score -3.0, p about 0.05, prediction
					// 0, which is "low".
					example.setValue(prediction, p >= 0.5 ? 1 : 0);
					example.setValue(confidences.get(0), 1 - p);
					example.setValue(confidences.get(1), p);
				}
			}
			return set;
		}

		@Override
		public ExampleSet getTrainingHeader() {
			return header;
		}
	}

	/** Plays the host's clusterer: cluster_1 for a positive sum, else cluster_0. */
	static class SignClusterModel extends ClusterModel {
		final ExampleSet header = trainingHeader();

		SignClusterModel() {
			super(false);
		}

		@Override
		public ExampleSet apply(ExampleSet set) {
			Attribute cluster = add(set, "cluster", Ontology.NOMINAL, Attributes.CLUSTER_NAME);
			for (Example example : set) {
				// mapString returns the name's index, so the attribute stores a number and the
				// function must turn it back into the name; {1.0, -3} sums to -2 and gives
				// cluster_0, while {1.0, 3} sums to 4 and gives cluster_1.
				example.setValue(cluster, cluster.getMapping().mapString(SumModel.score(set, example) > 0 ? "cluster_1" : "cluster_0"));
			}
			return set;
		}

		@Override
		public ExampleSet getTrainingHeader() {
			return header;
		}
	}

	/**
	 * Adds the attribute to the set's table and gives it a special role, then returns it so apply
	 * can write values into it.
	 */
	static Attribute add(ExampleSet set, String name, int type, String role) {
		Attribute attribute = new Attribute(name, type);
		set.getExampleTable().addAttribute(attribute);
		set.getAttributes().setSpecialAttribute(attribute, role);
		return attribute;
	}

	/** "Sepal Width" (real, Hive column sepal_width), "count" (integer) and a nominal label. */
	static ExampleSet trainingHeader() {
		// The table has no rows, so the header carries attributes only.
		ExampleTable table = new ExampleTable(List.of());
		ExampleSet header = table.createExampleSet();
		// "Sepal Width" lowered and with its space replaced gives sepal_width, the name passed at
		// each process call.
		for (Attribute attribute : List.of(new Attribute("Sepal Width", Ontology.REAL), new Attribute("count", Ontology.INTEGER))) {
			table.addAttribute(attribute);
			header.getAttributes().addRegular(attribute);
		}
		add(header, "label", Ontology.NOMINAL, Attributes.LABEL_NAME);
		return header;
	}

	/** Initializes the function as Hive does for constant class arguments, then processes the rows. */
	private List<Object[]> apply(Model model, int numberOfClasses, List<String> classes, Object[]... rows) throws Exception {
		// The function gets only the file's path, so the model must be serializable, along with
		// its header.
		File modelFile = folder.newFile("model.bin");
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(modelFile))) {
			out.writeObject(model);
		}
		// Argument order: model path, list of column names, constant class count, then one
		// constant string per class.
		List<ObjectInspector> inspectors = new ArrayList<>(List.of(PrimitiveObjectInspectorFactory.javaStringObjectInspector,
				ObjectInspectorFactory.getStandardListObjectInspector(PrimitiveObjectInspectorFactory.javaStringObjectInspector),
				PrimitiveObjectInspectorFactory.getPrimitiveWritableConstantObjectInspector(TypeInfoFactory.intTypeInfo, new IntWritable(numberOfClasses))));
		for (String value : classes) {
			inspectors.add(PrimitiveObjectInspectorFactory.getPrimitiveWritableConstantObjectInspector(TypeInfoFactory.stringTypeInfo, new Text(value)));
		}
		// One inspector per value column, in the order of the name list: a double for sepal_width
		// and an int for count.
		inspectors.add(PrimitiveObjectInspectorFactory.javaDoubleObjectInspector);
		inspectors.add(PrimitiveObjectInspectorFactory.javaIntObjectInspector);

		GenericUDTFApplyModel function = new GenericUDTFApplyModel();
		function.initialize(inspectors.toArray(new ObjectInspector[0]));
		List<Object[]> forwarded = new ArrayList<>();
		// Captures each row the function forwards during process.
		function.setCollector(row -> forwarded.add((Object[]) row));
		for (Object[] values : rows) {
			// Every call repeats the constant arguments ahead of the row's values, as Hive passes
			// all arguments on each row.
			List<Object> arguments = new ArrayList<>(List.of(modelFile.getPath(), List.of("sepal_width", "count"), numberOfClasses));
			arguments.addAll(classes);
			arguments.addAll(Arrays.asList(values));
			function.process(arguments.toArray());
		}
		return forwarded;
	}

	@Test
	public void classifiesEachRowWithLabelAndConfidences() throws Exception {
		List<Object[]> rows = apply(new SumModel("low", "high"), 2, List.of("low", "high"), new Object[] { 1.5, 2 }, new Object[] { -4.0, 1 });

		assertEquals(2, rows.size());
		double p = SumModel.probability(3.5);
		// List equality compares the elements with equals, so the function must forward a Java
		// String and Doubles, not Hadoop writables.
		assertEquals(Arrays.asList("high", 1 - p, p), Arrays.asList(rows.get(0)));
		p = SumModel.probability(-3.0);
		assertEquals(Arrays.asList("low", 1 - p, p), Arrays.asList(rows.get(1)));
	}

	@Test
	public void regressionForwardsTheNumber() throws Exception {
		List<Object[]> rows = apply(new SumModel(), 0, List.of(), new Object[] { 2.25, 3 });

		// 2.25 + 3 = 5.25, forwarded as a one-column row.
		assertEquals(List.of(5.25), Arrays.asList(rows.get(0)));
	}

	@Test
	public void clusteringForwardsTheClusterName() throws Exception {
		// A class count of -1 selects clustering, and no class arguments follow.
		List<Object[]> rows = apply(new SignClusterModel(), -1, List.of(), new Object[] { 1.0, -3 }, new Object[] { 1.0, 3 });

		assertEquals("cluster_0", rows.get(0)[0]);
		assertEquals("cluster_1", rows.get(1)[0]);
	}

	@Test
	public void namesTheRejectedArgument() {
		ObjectInspector text = PrimitiveObjectInspectorFactory.javaStringObjectInspector;
		ObjectInspector names = ObjectInspectorFactory.getStandardListObjectInspector(text);
		// The third argument is a plain string rather than a constant int, and getArgumentId
		// counts from zero, so the id is 2.
		UDFArgumentTypeException error = assertThrows(UDFArgumentTypeException.class, () -> new GenericUDTFApplyModel().initialize(
				new ObjectInspector[] { text, names, text }));
		assertEquals(2, error.getArgumentId());

		ObjectInspector regression = PrimitiveObjectInspectorFactory.getPrimitiveWritableConstantObjectInspector(TypeInfoFactory.intTypeInfo, new IntWritable(0));
		// With count 0 there are no class arguments, so the date arrives at index 4, where the int
		// for count belongs.
		error = assertThrows(UDFArgumentTypeException.class, () -> new GenericUDTFApplyModel().initialize(
				new ObjectInspector[] { text, names, regression, PrimitiveObjectInspectorFactory.javaDoubleObjectInspector, PrimitiveObjectInspectorFactory.javaDateObjectInspector }));
		assertEquals(4, error.getArgumentId());
	}
}
