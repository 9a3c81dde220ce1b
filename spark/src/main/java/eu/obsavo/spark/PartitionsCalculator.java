package eu.obsavo.spark;

import java.io.Serializable;

public class PartitionsCalculator implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * One file a partition unless fewer partitions are requested; never more partitions than files,
	 * and at least one.
	 */
	public int estimateNumberOfPartitions(int fileCount, Integer requestedPartitions) {
		int partitions = requestedPartitions == null ? fileCount : Math.min(requestedPartitions, fileCount);
		return Math.max(1, partitions);
	}
}
