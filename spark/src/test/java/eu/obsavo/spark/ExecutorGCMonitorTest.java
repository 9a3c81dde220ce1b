/*
 * Drives an ExecutorGCMonitor with hand-built Spark listener events instead of real jobs. Each
 * round starts two overlapping tasks and ends them with a set GC time and run time. The test then
 * asks the monitor whether it has killed the job.
 */
package eu.obsavo.spark;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.apache.spark.SparkConf;
import org.apache.spark.SparkContext;
import org.apache.spark.Success$;
import org.apache.spark.TaskState;
import org.apache.spark.executor.ExecutorMetrics;
import org.apache.spark.executor.TaskMetrics;
import org.apache.spark.scheduler.SparkListenerTaskEnd;
import org.apache.spark.scheduler.SparkListenerTaskStart;
import org.apache.spark.scheduler.TaskInfo;
import org.apache.spark.scheduler.TaskLocality;
import org.junit.Test;

public class ExecutorGCMonitorTest {

	/** Two tasks that run at once on one executor, each reporting the given GC time. */
	static void runTwoTasks(ExecutorGCMonitor monitor, long launch, long finish, long gcTime) {
		TaskInfo[] tasks = new TaskInfo[2];
		for (int i = 0; i < 2; i++) {
			// Both tasks share the launch time and the executor id "driver", so they count as
			// running at once on one executor.
			tasks[i] = new TaskInfo(i, i, 0, launch, "driver", "localhost", TaskLocality.PROCESS_LOCAL(), false);
			monitor.onTaskStart(new SparkListenerTaskStart(0, 0, tasks[i]));
		}
		for (TaskInfo task : tasks) {
			// The finish time is set before the end event is posted, so the task info carries the
			// span from launch to finish.
			task.markFinished(TaskState.FINISHED(), finish);
			TaskMetrics metrics = new TaskMetrics();
			metrics.setJvmGCTime(gcTime);
			// The run time always equals the whole span, so the GC time is the share of the task
			// spent in GC.
			metrics.setExecutorRunTime(finish - launch);
			monitor.onTaskEnd(new SparkListenerTaskEnd(0, 0, "ResultTask", Success$.MODULE$, task, new ExecutorMetrics(), metrics));
		}
	}

	@Test
	public void killsOnlyWhenAnExecutorSpentNearlyAllOfTheWindowInGC() {
		SparkContext sc = new SparkContext(new SparkConf().setMaster("local[1]").setAppName("gc").set("spark.ui.enabled", "false"));
		try {
			ExecutorGCMonitor monitor = new ExecutorGCMonitor();
			monitor.listen(sc);
			// a short job whose tasks each saw one pause
			runTwoTasks(monitor, 0, 5, 5);
			assertFalse(monitor.isJobKilled());
			// half of the window in GC, seen by both tasks
			runTwoTasks(monitor, 100, 60_100, 30_000);
			assertFalse(monitor.isJobKilled());
			// This is the next minute, with 59,500 of 60,000 ms in GC per task, about 99%. Only
			// this round is expected to make the monitor report a kill.
			runTwoTasks(monitor, 60_100, 120_100, 59_500);
			assertTrue(monitor.isJobKilled());
		} finally {
			// Stopping in finally means a failed assertion does not leave a running SparkContext
			// behind to clash with the next one in this JVM.
			sc.stop();
		}
	}
}
