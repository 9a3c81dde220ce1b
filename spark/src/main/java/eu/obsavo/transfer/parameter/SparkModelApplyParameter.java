package eu.obsavo.transfer.parameter;

/** The parameters of the Spark model apply program. */
public enum SparkModelApplyParameter {
	QUERY, INPUT_TABLE, OUTPUT_TABLE, OUTPUT_TABLE_FORMAT, EXCEPTION_DIERCTORY
}
