package eu.obsavo.transfer;

import java.io.Serializable;

/** The exception a process ended with, as it is sent back to the operator. */
public class ProcessExceptionTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Throwable processException;

	public ProcessExceptionTO(Throwable processException) {
		this.processException = processException;
	}

	/** An exception standing for another, with the other's stack trace. */
	public ProcessExceptionTO(Throwable processException, StackTraceElement[] stackTrace) {
		this(processException);
		processException.setStackTrace(stackTrace);
	}

	public Throwable getProcessException() {
		return processException;
	}
}
