/*
 * Prints debug lines to standard output tagged with the Spark executor, host name and thread, and
 * holds one partition's outputs, macros and log records in a serializable result. Lines are
 * printed only while the static debug flag is set.
 */
package eu.obsavo.spark;

import com.rapidminer.operator.IOContainer;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.Supplier;
import java.util.logging.LogRecord;

import org.apache.spark.SparkEnv;

public class LoopHdfsCommon {

	public static boolean debug = true;

	public static void debug(Object o) {
		if (debug) {
			try {
				System.out.printf("obsavo_out [%s, %s, %s] - %s%n",
						getExecutorId(), InetAddress.getLocalHost()
								.getHostName(), Thread.currentThread()
								.getName(), o.toString());
			} catch (UnknownHostException e) {
				e.printStackTrace(System.out);
			}
		}
	}

	public static void debug(Supplier<String> supplier) {
		try {
			// The supplier runs even when the flag is off, because the flag is checked inside
			// debug(Object); any failure while building or printing is caught here.
			debug(supplier.get());
		} catch (Throwable t) {
			System.out.println("DEBUG ERROR: " + t);
			t.printStackTrace(System.out);
		}
	}

	private static String getExecutorId() {
		try {
			String id = SparkEnv.get().executorId();
			if ("driver".equals(id)) {
				return "driver";
			}
			// For example, id "3" gives "executor_3", while any failure in the lookup yields
			// "notspark".
			return "executor_" + id;
		} catch (Throwable t) {
			return "notspark";
		}
	}

	public static class PartitionResult implements Serializable {
		public String index;
		/**
		 * IOContainer containing the outputs.
		 */
		public IOContainer outputs = new IOContainer();
		/**
		 * Macros.
		 */
		public HashMap<String, String> macros = new HashMap<>();
		/**
		 * Log records.
		 */
		public ArrayList<LogRecord> logs = new ArrayList<>();
	}

}
