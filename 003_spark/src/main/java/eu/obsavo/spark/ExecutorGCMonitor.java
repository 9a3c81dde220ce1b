package eu.obsavo.spark;

import java.util.ArrayDeque;
import java.util.Deque;

import org.apache.spark.SparkContext;
import org.apache.spark.executor.TaskMetrics;
import org.apache.spark.scheduler.SparkListener;
import org.apache.spark.scheduler.SparkListenerTaskEnd;

/**
 * Watches the executors' garbage collection: when the share of GC time in the run time of the tasks
 * that ended within the look-back window exceeds the threshold, the executors are taken to be out
 * of memory and the jobs are cancelled.
 */
public class ExecutorGCMonitor extends SparkListener {

	/** Per ended task: end time, GC time and run time, in milliseconds. */
	private final Deque<long[]> window = new ArrayDeque<>();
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
	public synchronized void onTaskEnd(SparkListenerTaskEnd taskEnd) {
		TaskMetrics metrics = taskEnd.taskMetrics();
		if (metrics == null || jobKilled) {
			return;
		}
		long end = taskEnd.taskInfo().finishTime();
		window.addLast(new long[] { end, metrics.jvmGCTime(), metrics.executorRunTime() });
		while (window.getFirst()[0] < end - lookbackSecs * 1000L) {
			window.removeFirst();
		}
		long gcTime = window.stream().mapToLong(task -> task[1]).sum();
		long runTime = window.stream().mapToLong(task -> task[2]).sum();
		if (runTime > 0 && (double) gcTime / runTime > gcTreshold) {
			jobKilled = true;
			sc.cancelAllJobs();
		}
	}
}
