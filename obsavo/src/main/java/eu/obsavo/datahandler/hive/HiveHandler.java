package eu.obsavo.datahandler.hive;

/** The Hive side of a connection, through which Hive-backed example sets read their tables. */
public class HiveHandler {
}
