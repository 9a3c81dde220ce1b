package eu.obsavo.exception;

/** A Hive table could not be read. */
public class HiveTableException extends Exception {

    private static final long serialVersionUID = 1L;
}
