package eu.obsavo.spark;

import eu.obsavo.transfer.ProcessExceptionTO;

import java.util.List;
import java.util.Map;
import java.util.logging.LogRecord;

public final class PushdownTools {

	private PushdownTools() {
	}

	/** The exception an executor throws when the process fails, with the partition logs. */
	public static RuntimeException createExecutorException(Throwable processException, Map<String, List<LogRecord>> logs) {
		return new ProcessExceptionWithLogs(new ProcessExceptionTO(processException), logs);
	}

	/** The executor's process exception in the cause chain (Spark wraps it), or null. */
	public static ProcessExceptionWithLogs extractOriginalProcessExceptionWithLogs(Throwable throwable) {
		for (Throwable t = throwable; t != null; t = t.getCause()) {
			if (t instanceof ProcessExceptionWithLogs) {
				return (ProcessExceptionWithLogs) t;
			}
		}
		return null;
	}
}
