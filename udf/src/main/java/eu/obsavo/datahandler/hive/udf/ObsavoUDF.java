package eu.obsavo.datahandler.hive.udf;

/**
 * Marks the Hive functions of this project, which are registered under their local name (see
 * {@link UDFUtils#getLocalName(Class)}).
 */
public interface ObsavoUDF {
}
