package eu.obsavo.spark;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import org.apache.spark.SparkContext;
import org.apache.spark.executor.TaskMetrics;
import org.apache.spark.scheduler.SparkListener;
import org.apache.spark.scheduler.SparkListenerTaskEnd;
import org.apache.spark.scheduler.SparkListenerTaskStart;
import org.apache.spark.scheduler.TaskInfo;

/**
 * Watches the executors' garbage collection: when an executor spent more than the threshold's share
 * of the look-back window's time in GC, as the JVM's own GC overhead limit counts, it is taken to be
 * out of memory and the jobs are cancelled.
 */
public class ExecutorGCMonitor extends SparkListener {

	/** Per executor: the tasks that ended within the look-back window, as launch time, end time and GC time in milliseconds. */
	private final Map<String, Deque<long[]>> endedTasks = new HashMap<>();
	/** Per executor: the tasks running now and the most that ran at once. */
	private final Map<String, int[]> runningTasks = new HashMap<>();
	private int lookbackSecs = 60;
	private double gcTreshold = 0.98;
	private volatile boolean jobKilled;
	private SparkContext sc;

	public void setLookbackSecs(Integer lookbackSecs) {
		this.lookbackSecs = lookbackSecs;
	}

	public void setGcTreshold(Double gcTreshold) {
		this.gcTreshold = gcTreshold;
	}

	public void listen(SparkContext sc) {
		this.sc = sc;
		sc.addSparkListener(this);
	}

	public boolean isJobKilled() {
		return jobKilled;
	}

	@Override
	public synchronized void onTaskStart(SparkListenerTaskStart taskStart) {
		int[] running = runningTasks.computeIfAbsent(taskStart.taskInfo().executorId(), id -> new int[2]);
		running[1] = Math.max(running[1], ++running[0]);
	}

	@Override
	public synchronized void onTaskEnd(SparkListenerTaskEnd taskEnd) {
		TaskInfo task = taskEnd.taskInfo();
		int[] running = runningTasks.computeIfAbsent(task.executorId(), id -> new int[2]);
		running[0]--;
		TaskMetrics metrics = taskEnd.taskMetrics();
		if (metrics == null || jobKilled) {
			return;
		}
		long lookback = lookbackSecs * 1000L;
		long windowStart = task.finishTime() - lookback;
		Deque<long[]> window = endedTasks.computeIfAbsent(task.executorId(), id -> new ArrayDeque<>());
		window.addLast(new long[] { task.launchTime(), task.finishTime(), metrics.jvmGCTime() });
		window.removeIf(ended -> ended[1] < windowStart);
		// A task's GC time counts for the part of its run within the window. The tasks that run at
		// once on an executor share its JVM and each sees the same pauses, so the sum is divided by
		// the most tasks that ran at once there.
		double gcTime = window.stream()
				.mapToDouble(ended -> ended[2] * (double) (ended[1] - Math.max(ended[0], windowStart)) / Math.max(1, ended[1] - ended[0]))
				.sum() / Math.max(1, running[1]);
		if (gcTime / lookback > gcTreshold) {
			jobKilled = true;
			sc.cancelAllJobs();
		}
	}
}
