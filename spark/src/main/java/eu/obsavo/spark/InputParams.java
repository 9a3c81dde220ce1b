package eu.obsavo.spark;

import com.rapidminer.operator.IOObject;

import eu.obsavo.transfer.parameter.BootstrapingMode;
import eu.obsavo.transfer.parameter.CommonParameter;
import eu.obsavo.transfer.parameter.MissingAttributesHandlingMode;
import eu.obsavo.transfer.parameter.PartitionSizing;
import eu.obsavo.transfer.parameter.PartitioningMode;
import eu.obsavo.transfer.parameter.SchemaConflictResolutionMode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import scala.Tuple2;

/**
 * Class holding the input parameters.
 * 
 */
public class InputParams implements Serializable {

	/**
	 * Kept at 1, so added fields stay readable from older serialized instances; changing a field's
	 * type breaks that.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Input directory.
	 */
	public String inputDir;
	/**
	 * Output directory.
	 */
	public String outputDir;
	/**
	 * Temporary directory.
	 */
	public String tempDir;
	public String potoDir;
	/**
	 * Format of the input/output file
	 */
	public CommonParameter.FileFormat fileFormat;
	/**
	 * Names of the inputs.
	 */

	public String[] names;

	/**
	 * Roles of the inputs.
	 */

	public String[] roles;
	/**
	 * Ontology type of the inputs.
	 */

	public Integer[] ontologyTypes;
	/**
	 * Positive values list.
	 */
	public String[] positiveValues;
	/**
	 * Negative values list.
	 */
	public String[] negativeValues;
	/**
	 * Is the output port connected?
	 */

	public boolean exaOutputConnected;

	/**
	 * Process XML.
	 */
	public String processXML;

	/**
	 * Connections XML.
	 */
	public String connectionsXML;

	/**
	 * List of IOObjects.
	 */
	public List<IOObject> ioObjectList;

	/**
	 * Whether the executors' garbage collection is monitored.
	 */
	public Boolean monitorExecutorGC;

	/**
	 * Number of seconds the GC monitor looks back.
	 */
	public Integer gcMonitorLookbackSeconds;

	/**
	 * GC threshold of the GC monitor.
	 */
	public Double gcMonitorGcTreshold;

	/**
	 * A list of pairs rather than a map, so entry order is kept and duplicate keys can occur.
	 */
	public ArrayList<Tuple2<String, String>> processConfiguration;

	/**
	 * Declared as interfaces; serializing this object fails unless the assigned list and map
	 * implementations are themselves serializable.
	 */
	public Map<String, String> macros;

	public List<String> extensionsUsed;

	// input partitioning data
	public PartitioningMode partitioningMode;
	/**
	 * These boxed fields default to null rather than zero or false, so readers must check for null
	 * before unboxing or get a NullPointerException.
	 */
	public PartitionSizing partitionSizing;
	public String partitioningAttributeName;
	public Integer numberOfPartitions;
	public Integer partitionSize;
	public Boolean addPartitionIndex;
	public Boolean setPartitionMacro;
	public String partitionMacroName;
	public Integer partitionMacroStartValue;

	public Long inputStatisticsCountAll;

	/**
	 * Whether the outputs are merged.
	 */
	public Boolean mergeOutput;

	public Boolean resolveSchemaConflicts;
	public SchemaConflictResolutionMode schemaConflictResolutionMode;
	public MissingAttributesHandlingMode handleMissingAttributes;
	public String missingAttributesValue;

	/**
	 * Maximum collection size.
	 */
	public Integer maxCollectionSize;

	public Boolean unconnectedExaSource;

	/**
	 * Version of Obsavo.
	 */
	public String obsavoVersion;

	public Boolean distributeNominalMappings;

	public Integer logLimit;

	// bootstrapping parameters
	public Boolean bootstrap;
	public BootstrapingMode bootstrapMode;
	public Integer bootstrapSize;
	public Double bootstrapProbability;
	public Integer numberOfBootstraps;
	public Long seed;

	public HandleErrorType handleErrorType;

	public String[] loop_inputFiles;
	public String loop_hdfsPath;
	public String loop_filter;
	public Boolean loop_recursive;
}
