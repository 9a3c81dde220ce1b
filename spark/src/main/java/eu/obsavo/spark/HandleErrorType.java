package eu.obsavo.spark;

import java.util.Arrays;

/**
 * What a loop does when the process fails on one input. The code sent to the runner is the index
 * of the type in {@link #getHandleErrorList()}, which is the enum's ordinal.
 */
public enum HandleErrorType {

	FAST_FAIL("Fast fail"), IGNORE_ERROR("Ignore error");

	private final String label;

	HandleErrorType(String label) {
		this.label = label;
	}

	/** The labels in ordinal order. */
	public static String[] getHandleErrorList() {
		return Arrays.stream(values()).map(type -> type.label).toArray(String[]::new);
	}

	/** The type of the code; no code means fast fail. */
	public static HandleErrorType fromCode(Integer code) {
		return code == null ? FAST_FAIL : values()[code];
	}
}
