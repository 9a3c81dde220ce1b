package eu.obsavo.datahandler.hive.udf;

import org.apache.hadoop.hive.ql.exec.Description;

public final class UDFUtils {

	private UDFUtils() {
	}

	/**
	 * The name a function is known by in Hive: the name of its {@link Description}, or the simple
	 * class name in lower case when it has none.
	 */
	public static String getLocalName(Class<? extends ObsavoUDF> udfClass) {
		Description description = udfClass.getAnnotation(Description.class);
		return description != null ? description.name() : udfClass.getSimpleName().toLowerCase();
	}
}
