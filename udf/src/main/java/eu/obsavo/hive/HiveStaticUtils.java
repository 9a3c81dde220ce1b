package eu.obsavo.hive;

import java.util.Locale;

public final class HiveStaticUtils {

	private HiveStaticUtils() {
	}

	/**
	 * The Hive column name for an attribute name: Hive keeps column names in lower case, and only
	 * letters, digits and underscores, so every other character becomes an underscore.
	 */
	public static String getCanonicalAttributeName(String attributeName) {
		return attributeName.toLowerCase(Locale.ENGLISH).replaceAll("[^a-z0-9_]", "_");
	}
}
