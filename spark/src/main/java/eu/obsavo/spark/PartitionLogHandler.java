package eu.obsavo.spark;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * Collects the log records of one partition: those published while the current partition (read
 * from the supplier on the publishing thread) is this handler's, up to the limit.
 */
public class PartitionLogHandler extends Handler {

	private final String partitionId;
	private final int limit;
	private final Supplier<String> currentPartition;
	private final List<LogRecord> records = new ArrayList<>();

	public PartitionLogHandler(String partitionId, int limit, Supplier<String> currentPartition) {
		this.partitionId = partitionId;
		this.limit = limit;
		this.currentPartition = currentPartition;
	}

	@Override
	public synchronized void publish(LogRecord record) {
		if (isLoggable(record) && records.size() < limit && partitionId.equals(currentPartition.get())) {
			records.add(record);
		}
	}

	public synchronized ArrayList<LogRecord> getLogRecords() {
		return new ArrayList<>(records);
	}

	@Override
	public void flush() {
	}

	@Override
	public void close() {
	}
}
