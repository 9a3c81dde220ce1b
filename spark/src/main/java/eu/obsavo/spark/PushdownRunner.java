package eu.obsavo.spark;

import com.rapidminer.operator.IOObject;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.logging.LogRecord;

/** What the pushdown runners pass between their steps. */
public final class PushdownRunner {

	private PushdownRunner() {
	}

	/** What a partition's run reports besides its outputs. */
	public static class Meta implements Serializable {
		private static final long serialVersionUID = 1L;

		public Map<String, String> macros;
	}

	/** What the driver returns to the operator. */
	public static class OutputParams {
		/** Per partition, the metadata of its outputs. */
		public Map<String, Object> partitionToAMD;
		/** One collection a connected inner sink. */
		public List<IOObject> ioObjects;
		/** Per partition, its log records. */
		public Map<String, List<LogRecord>> logRecords;
		public Map<String, String> macros;
	}
}
