package eu.obsavo.spark;

import eu.obsavo.transfer.ProcessExceptionTO;

import java.util.List;
import java.util.Map;
import java.util.logging.LogRecord;

/**
 * The failure of the process on an executor, carrying the process exception and the logs gathered
 * so far to the driver.
 */
public class ProcessExceptionWithLogs extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public final Map<String, List<LogRecord>> logRecords;
	public final ProcessExceptionTO processExceptionTO;

	public ProcessExceptionWithLogs(ProcessExceptionTO processExceptionTO, Map<String, List<LogRecord>> logRecords) {
		super(String.valueOf(processExceptionTO.getProcessException()), processExceptionTO.getProcessException());
		this.processExceptionTO = processExceptionTO;
		this.logRecords = logRecords;
	}
}
