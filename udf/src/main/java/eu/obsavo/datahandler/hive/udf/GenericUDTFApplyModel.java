/*
 * Applies a serialized RapidMiner model to Hive rows, emitting one output row per input row.
 * initialize checks the argument layout (model path, attribute-name array, constant class count,
 * constant class names, then one value argument per attribute) and fixes the output schema from
 * the class count. On the first row, process loads the model, records the training header, and
 * builds a map from attribute name to argument position; these fields are then reused for every
 * later row. createExampleSet turns each row into a one-example ExampleSet matching the header,
 * and process applies the model to it and forwards either a label with per-class confidences, a
 * numeric prediction, or a cluster.
 */
package eu.obsavo.datahandler.hive.udf;

import com.rapidminer.example.Attribute;
import com.rapidminer.example.AttributeRole;
import com.rapidminer.example.Attributes;
import com.rapidminer.example.Example;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.example.table.DataRow;
import com.rapidminer.example.table.DataRowFactory;
import com.rapidminer.example.utils.ExampleSets;
import com.rapidminer.operator.IOObject;
import com.rapidminer.operator.Model;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.clustering.ClusterModel;
import com.rapidminer.tools.LogService;
import com.rapidminer.tools.Ontology;

import eu.obsavo.hive.HiveStaticUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.ql.exec.Description;
import org.apache.hadoop.hive.ql.exec.UDFArgumentException;
import org.apache.hadoop.hive.ql.exec.UDFArgumentTypeException;
import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.session.SessionState;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDTF;
import org.apache.hadoop.hive.serde2.objectinspector.ListObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorUtils;
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector.PrimitiveCategory;
import org.apache.hadoop.hive.serde2.objectinspector.StructObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;
import org.apache.hadoop.io.IOUtils;

@Description(name = "apply_model", value = "_FUNC_(model, array of list of regular attribute names, # of class values or 0 for regression or -1 for clustering, list of class values, list of regular attribute parameters) - reads a model file from hadoop cache and applies it to all values of a row.")
public class GenericUDTFApplyModel extends GenericUDTF implements ObsavoUDF {

	
	private static final boolean debug = true;
	
	// input object inspectors
    PrimitiveObjectInspector modelOI = null;
    /**
     * Inspector for argument 1, the array whose names pair by position with the attribute value
     * arguments.
     */
    ListObjectInspector nameOI = null;
    /**
     * One inspector per attribute value argument, in argument order, so entry 0 belongs to
     * argument 3 + numberOfClasses.
     */
    List<PrimitiveObjectInspector> parameterOIs = new ArrayList<>();
    
    /**
     * Maps each name from argument 1 to its absolute argument position; built from the first row
     * only.
     */
    Map<String, Integer> attributeNameIndex = null;
    
    // model
    Model model = null;
    /**
     * Training header of the loaded model; its attributes and roles define the columns of every
     * ExampleSet built in createExampleSet.
     */
    ExampleSet header = null;
    /**
     * Holds only attributes whose canonical name differs from the header name; absent keys mean
     * the name is used as is.
     */
    Map<String,String> attributeCanonicalMap;
    /**
     * True when the third argument is negative.
     */
    boolean clustering;
    /**
     * Negative and zero inputs are clamped to 0, so this is also the count of class-name arguments
     * and of confidence columns.
     */
    int numberOfClasses;
    /**
     * Set only for classification; its order fixes the order of the confidence columns and values.
     */
    List<String> classNames;
    
    

	/**
	 * Nothing is released here; the model and lookup maps live in fields until the instance is
	 * discarded.
	 */
	@Override
	public void close() throws HiveException {
	}

	@Override
	public StructObjectInspector initialize(ObjectInspector[] parameters) throws UDFArgumentException {

		debug("Model Apply UDF Initializing");

        // 1.param
        if (parameters[0].getCategory() != ObjectInspector.Category.PRIMITIVE)
            throw new UDFArgumentException("This function requires a model name as first parameter.");

        // Only STRING passes; other string-like categories are rejected.
        if (!(((PrimitiveObjectInspector) parameters[0]).getPrimitiveCategory().equals(PrimitiveCategory.STRING)))
            throw new UDFArgumentTypeException(0, "A model file name was required instead " + parameters[0].getTypeName() + " was passed.");

        // 2.param
        if (parameters[1].getCategory() != ObjectInspector.Category.LIST)
            throw new UDFArgumentException("This function requires an array of attribute names as second parameter.");

        // Only requires primitive elements; the names are later read with toString, so non-string
        // elements are accepted.
        if (!(((ListObjectInspector)parameters[1]).getListElementObjectInspector().getCategory().equals(ObjectInspector.Category.PRIMITIVE)))
            throw new UDFArgumentTypeException(1, "An array of attribute names in string format needs to be passed.");

        // 3.param
        if (parameters[2].getCategory() != ObjectInspector.Category.PRIMITIVE)
			throw new UDFArgumentException("This function requires the number of class values as third parameter.");

        // The class count must be INT or LONG, and its value is read at initialization, so it must
        // be a constant.
        switch (((PrimitiveObjectInspector) parameters[2]).getPrimitiveCategory()) {
			case INT:
			case LONG:
				break;
			default:
				throw new UDFArgumentTypeException(2, "The number of classes was required instead " + parameters[2].getTypeName() + " was passed.");
        }
		// 3.param parse
        int numClassesArg;
        try {
        	// A LONG outside the int range fails parseInt and is reported as a type error.
        	// Example: -1 gives clustering with 0 classes, 0 gives regression, 3 gives
        	// classification with three class names at arguments 3, 4 and 5.
        	numClassesArg= Integer.parseInt(ObjectInspectorUtils.getWritableConstantValue(parameters[2]).toString());
			this.clustering = numClassesArg < 0;
			this.numberOfClasses = Math.max(numClassesArg, 0);
        } catch (NumberFormatException e) {
            throw new UDFArgumentTypeException(2, "The third parameter must be an integer. " + e);
        }
		
        
		// class name parameters
		int i = 3;
		if (numClassesArg > 0) {
			classNames = new ArrayList<>();
			// The loop counter i is shared with the next loop, so value arguments start right
			// after the last class name.
			for (; i < numberOfClasses + 3; i++) {
				if (parameters[i].getCategory() != ObjectInspector.Category.PRIMITIVE || !(((PrimitiveObjectInspector) parameters[i]).getPrimitiveCategory().equals(PrimitiveCategory.STRING)))
					throw new UDFArgumentTypeException(i, "A list of class names in string format needs to be passed.");
				// Class names are read at initialization, so they must be constants.
				classNames.add(ObjectInspectorUtils.getWritableConstantValue(parameters[i]).toString());
			}
		}

		// attribute value parameters
		for (; i < parameters.length; i++) {
			// Every argument after the class names is treated as an attribute value.
			if (!(parameters[i].getCategory() == ObjectInspector.Category.PRIMITIVE))
				throw new UDFArgumentException("This function requires all table parameters to deliver single values.");

			switch (((PrimitiveObjectInspector) parameters[i]).getPrimitiveCategory()) {
				case INT:
				case LONG:
				case FLOAT:
				case DOUBLE:
				case SHORT:
				case STRING:
				case BOOLEAN:
					// Stored in argument order; createExampleSet indexes this list by position
					// minus 3 minus numberOfClasses.
					parameterOIs.add((PrimitiveObjectInspector)parameters[i]);
					break;
				default:
					throw new UDFArgumentTypeException(i,
							"Only primitive type arguments (excluding bytes and time stamps) are accepted "
									+ "instead " + parameters[i].getTypeName() + " was passed.");
			}
		}
        modelOI = (PrimitiveObjectInspector) parameters[0];
        nameOI = (ListObjectInspector)parameters[1];

		// the model is read when the first row is processed
		ArrayList<String> fieldNames = new ArrayList<>();
		ArrayList<ObjectInspector> fieldOIs = new ArrayList<>();

		// The first column is always named predicted_label, but its type depends on the mode
		// chosen below.
		fieldNames.add("predicted_label");

		if (!clustering) {
			if (numberOfClasses>0) {
				// Classification: the predicted label is a string, followed by one double column
				// per class name.
				fieldOIs.add(PrimitiveObjectInspectorFactory.javaStringObjectInspector);  // predicted_label column

				for (String className : classNames) {
					fieldNames.add("confidence_" + className);  // confidence_<class name> columns
					fieldOIs.add(PrimitiveObjectInspectorFactory.javaDoubleObjectInspector);
				}
			} else {
				// Regression: the prediction is a single double.
				fieldOIs.add(PrimitiveObjectInspectorFactory.javaDoubleObjectInspector);
			}
		} else {
			// Clustering: the cluster or label value is forwarded as a string.
			fieldOIs.add(PrimitiveObjectInspectorFactory.javaStringObjectInspector);
		}

		return ObjectInspectorFactory.getStandardStructObjectInspector(fieldNames, fieldOIs);
	}




	/**
	 * Picks the file source by comparing the path prefix with the default file system scheme,
	 * deserializes the stream and stores the result in model.
	 */
	private void readModel(String modelFilePath) throws HiveException, IOException, URISyntaxException {

		debug("Model path parameter: " + modelFilePath);
        InputStream modelStream;

        // the path is either on the default file system or a local / resource dir file
		Configuration configuration = new Configuration();
		String fsSpec = new URI(configuration.get("fs.defaultFS")).getScheme();
		if (modelFilePath.startsWith(fsSpec)) { // Hadoop mode

			FileSystem fs = FileSystem.get(configuration);
			Path path = new Path(modelFilePath);

			if (!fs.exists(path)) {
				throw new HiveException("File does not exist: " + modelFilePath);
			}

			modelStream = fs.open(path);
			debug("Model loading from: "+ path);

		} else { // Local mode

			// Any other path is first tried as a local file.
			File modelFile = new File(modelFilePath);
			if (!modelFile.exists()) {
				try {
					// Falls back to Hive's downloaded resources directory, dropping the first two
					// characters of the path, e.g. "./m.ser" becomes "m.ser". A
					// NullPointerException here, such as from missing session state, is reported
					// as a HiveException.
					modelFile = new File(SessionState.get().getConf().getVar(HiveConf.ConfVars.DOWNLOADED_RESOURCES_DIR) + File.separator + modelFilePath.substring(2));
				} catch (NullPointerException e) {
					throw new HiveException("Could not read model file from Distributed Cache (tried resource dir): " + modelFilePath);
				}
				if (!modelFile.exists()) {
					throw new HiveException("Could not read model file from Distributed Cache: " + modelFilePath);
				}
			}

			modelStream = new FileInputStream(modelFile);
			debug("Model loading from: "+ modelFile );

		}

        // MODEL LOADER

		IOObject modelIO = null;
		ObjectInputStream objectIn = null;
		try {
			// Java deserialization of the whole model object from the opened stream.
			objectIn = new ObjectInputStream(modelStream);
			modelIO = (IOObject) objectIn.readObject();
		} catch (ClassNotFoundException e) {
			debug(e);

			throw new UDFArgumentTypeException(0, "Could not instantiate model from model file: " +e);
		} catch (IOException e) {
			debug(e);

			throw new UDFArgumentTypeException(0, "A valid model file is required: "+e);
		} finally {
			// Closing the object stream also closes the underlying stream; if the object stream
			// was never created, the raw stream is closed directly.
			if (objectIn != null) {
				try {
					objectIn.close();
				} catch (IOException ex) {
					// ignore close exception
				}
			} else {
				IOUtils.closeStream(modelStream);
			}
		}


		// Anything deserialized that is not a Model is rejected with its class name.
		if(!(modelIO instanceof Model))
			throw new UDFArgumentTypeException(0, "A valid RapidMiner model is required." + modelFilePath + " does not contain one, its type is: " + modelIO.getClass().getSimpleName());
		else
		{
			debug("Model loaded");
		}

		model = (Model)modelIO;
		debug("Model class : " + model.getClass().getCanonicalName());
		debug("Model class : " + model.getClass().getProtectionDomain().getCodeSource());
    }

    @Override
	public void process(Object[] parameters) throws HiveException {
        // Once the model exists, the RapidMiner root logger is silenced; logging during the first
        // load is left on.
        if(model != null)
            LogService.getRoot().setLevel(Level.OFF);

		// read model
		if (model == null || header == null || attributeCanonicalMap == null) {
			try {
				readModel((String)modelOI.getPrimitiveJavaObject(parameters[0]));
			} catch (Exception e) {
				throw new HiveException("Could not read model file", e);
			}
			// Records names needing a canonical form so createExampleSet can look them up under
			// that form in attributeNameIndex.
			header = model.getTrainingHeader();
			attributeCanonicalMap = new HashMap<String, String>();
			Iterator<Attribute> attrs = header.getAttributes().allAttributes();
			while(attrs.hasNext()) {
                Attribute attr = attrs.next();
                final String canonicalName = HiveStaticUtils.getCanonicalAttributeName(attr.getName());
                if (!canonicalName.equals(attr.getName())) {
                    attributeCanonicalMap.put(attr.getName(), canonicalName);
                }
            }
		}
        // Built once from the first row's name array, so all rows must list the same names in the
        // same order.
        if (attributeNameIndex == null) {
            attributeNameIndex = new HashMap<>();
            // store names from hive attribute list
            int index = 3 + numberOfClasses;
            for (Object currentName : nameOI.getList(parameters[1])) {
                attributeNameIndex.put(currentName.toString(), index);
                index++;
            }
		}

		ExampleSet inputExampleSet = createExampleSet(parameters, header.getAttributes());
        // Special roles such as the label are copied from the header onto the new attributes by
        // name, so the model sees the same roles as in training.
        Iterator<AttributeRole> attrRoleIter = header.getAttributes().specialAttributes();
        while (attrRoleIter.hasNext()) {
            AttributeRole attrRole = attrRoleIter.next();
            Attribute newAttribute = inputExampleSet.getAttributes().get(attrRole.getAttribute().getName());
            if (newAttribute != null)
                inputExampleSet.getAttributes().setSpecialAttribute(newAttribute, attrRole.getSpecialName());
        }
		ExampleSet returnSet;
		try {
			returnSet = model.apply(inputExampleSet);
		} catch (OperatorException e) {
			throw new HiveException("The model could not successfully be applied to current table data: " +e);
		}

        // The input set holds exactly one example, so the result is read from index 0.
        Example example = returnSet.getExample(0);

        // Length matches the output schema: one slot for regression and clustering, 1 + class
        // count for classification.
        Object[] forwardObj = new Object[numberOfClasses + 1];

		if (clustering) {
			Attribute labelOrCluster;
			// Whether the model writes its result to the label or to the cluster attribute decides
			// which one is read.
			if (((ClusterModel)model).isAddingLabel()){
				labelOrCluster = returnSet.getAttributes().getLabel();
			} else{
				labelOrCluster = returnSet.getAttributes().getCluster();
			}
			// A NaN value means no result and is forwarded as SQL NULL.
			if (Double.isNaN(example.getValue(labelOrCluster))) {
				forwardObj[0] = null;
			} else {
				forwardObj[0] = example.getNominalValue(labelOrCluster);
			}

		} else if (numberOfClasses>0) {
			Attribute predictedLabel = returnSet.getAttributes().getPredictedLabel();
			if (Double.isNaN(example.getValue(predictedLabel))) {
				forwardObj[0] = null;
			} else {
				forwardObj[0] = example.getNominalValue(predictedLabel);
			}

			int i = 1;
			// Confidences follow classNames order, matching the confidence_ columns declared in
			// initialize.
			for (String className : classNames) 
				forwardObj[i++] = example.getConfidence(className);
			
		} else {
			// Regression forwards the raw double prediction.
			forwardObj[0] = example.getPredictedLabel();
		}

		forward(forwardObj);
	}

	/**
	 * Builds a one-row ExampleSet with a clone of every header attribute, regular and special.
	 * Each clone's table index is its iteration position, and its value is read from the Hive
	 * argument found through attributeNameIndex.
	 */
	private ExampleSet createExampleSet(Object[] parameters, Attributes attributes) throws HiveException {

		DataRowFactory factory = new DataRowFactory(0, '.');
		DataRow dataRow = factory.create(attributes.allSize());
		List<Attribute> attributeList = new ArrayList<Attribute>();
        Iterator<AttributeRole> attributeIterator = attributes.allAttributeRoles();
        // Starts at -1 because it is incremented before use, giving the first attribute index 0.
        int index = -1;
        while (attributeIterator.hasNext()) {
            index++;
            AttributeRole attributeRole = attributeIterator.next();
            Attribute attribute = attributeRole.getAttribute();
            int valueType = attribute.getValueType();

            // The clone gets the new table index so the header's own attributes stay unchanged.
            Attribute newAttribute = (Attribute)attribute.clone();
            newAttribute.setTableIndex(index);
            attributeList.add(newAttribute);

            String attributeCanonicalName = attributeCanonicalMap.get(attribute.getName());
            attributeCanonicalName = attributeCanonicalName == null ? attribute.getName() : attributeCanonicalName;
            // Special attributes with no matching argument, such as a label during prediction, are
            // set to 0; a missing regular attribute aborts the row.
            if (!attributeNameIndex.containsKey(attributeCanonicalName)) {
                if (attributeRole.isSpecial()) {
                    dataRow.set(newAttribute, 0);
                    continue;
                } else {
                    throw new HiveException("Could not find attribute '" + attribute.getName() + "' in the attribute name list (second parameter)");
                }

            }

            int currentAttributeIndex = attributeNameIndex.get(attributeCanonicalName);

			// Converts the absolute argument position to a parameterOIs index. Example: with 2
			// classes, position 5 becomes 0.
			int currentOIIndex = currentAttributeIndex - 3 - numberOfClasses;

			double value;

			if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(valueType, Ontology.NUMERICAL)) {
                PrimitiveObjectInspector currentObjectInspector = parameterOIs.get(currentOIIndex);
				if(Ontology.ATTRIBUTE_VALUE_TYPE.isA(valueType, Ontology.INTEGER)){
					// For integer attributes an INT argument is parsed as int; any other category
					// is parsed as a double.
					switch (currentObjectInspector.getPrimitiveCategory()) {
						case INT:
							// A null argument becomes NaN, RapidMiner's missing value.
							value = parameters[currentAttributeIndex] != null ? Integer.parseInt(parameters[currentAttributeIndex].toString()) : Double.NaN;
							break;
						default:
							value = parameters[currentAttributeIndex] != null ? Double.parseDouble(parameters[currentAttributeIndex].toString()) : Double.NaN;
					}
				}
				else{
					value = parameters[currentAttributeIndex] != null ? Double.parseDouble(parameters[currentAttributeIndex].toString()) : Double.NaN;
				}
			} else if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(valueType, Ontology.NOMINAL)) {
				if (parameters[currentAttributeIndex] != null) {
					String valueString = parameters[currentAttributeIndex].toString();
					// Nominal values are converted to their numeric index through the training
					// attribute's own mapping.
					value = attribute.getMapping().mapString(valueString);
				} else value = Double.NaN;
			} else {
				// Attribute types that are neither numerical nor nominal cannot be filled and stop
				// processing.
				throw new HiveException("Could not apply model with attribute type: " + valueType + " (attribute: " + attribute.getName() + ").");
			}

			dataRow.set(newAttribute, value);
		}

		// The row's table indices line up with attributeList because both follow the same
		// iteration order.
		return ExampleSets.from(attributeList).addDataRow(dataRow).build();
	}

    @Override
    public String toString() {
        return UDFUtils.getLocalName(GenericUDTFApplyModel.class);
    }
	
	/**
	 * Static form of the same name that toString returns.
	 */
	public static String getName() {
        return UDFUtils.getLocalName(GenericUDTFApplyModel.class);
    }
	
	/**
	 * Prints to standard output with a fixed prefix so these messages can be found among other
	 * task output.
	 */
	private static void debug(Object message){

        System.out.println("OBSAVO_UDF_DEBUG: " + message);

	}
	
}
