package eu.obsavo.datahandler.hive;

import eu.obsavo.connections.ObsavoConnectionEntry;

/** The Hive side of a connection, through which Hive-backed example sets read their tables. */
public class HiveHandler {

	private final ObsavoConnectionEntry connectionEntry;

	public HiveHandler(ObsavoConnectionEntry connectionEntry) {
		this.connectionEntry = connectionEntry;
	}
}
