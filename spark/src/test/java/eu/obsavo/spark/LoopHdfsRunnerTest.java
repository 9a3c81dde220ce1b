/*
 * Runs LoopHdfsRunner.main end to end on local Spark. Each test builds a process in the host's XML
 * form and packs it with the loop settings into a BlobParameterTransferObject. It writes the
 * object's string form to an argument file and runs the runner. It then reads back the
 * ProcessOutputTO that the runner wrote as text into the poto directory. The tests cover one run
 * per input file, the ways of choosing input files, fast fail against ignored errors, removal of
 * local copies, and the early stop after a user error.
 */
package eu.obsavo.spark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.rapidminer.Process;
import com.rapidminer.operator.ExecutionUnit;
import com.rapidminer.operator.IOObject;
import com.rapidminer.operator.IOObjectCollection;
import com.rapidminer.operator.Operator;
import com.rapidminer.operator.OperatorDescription;
import com.rapidminer.operator.UserError;
import com.rapidminer.operator.nio.file.FileObject;
import com.rapidminer.tools.LogService;

import eu.obsavo.transfer.BlobParameterTransferObject;
import eu.obsavo.transfer.BlobTO;
import eu.obsavo.transfer.ProcessOutputTO;
import eu.obsavo.transfer.parameter.ProcessPushdownParameter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.spark.SparkException;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LoopHdfsRunnerTest {

	/**
	 * A new folder for each test holds the inputs, the argument file and the out and poto
	 * directories.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** An inner operator that fails as a wrong process setup does. */
	public static class FailingOperator extends Operator {
		public FailingOperator(OperatorDescription description) {
			super(description);
		}

		@Override
		public void doWork() throws UserError {
			// The test after this one checks that code 143 reaches the driver, both as the thrown
			// error and inside the poto.
			throw new UserError(this, 143, "wrong setup");
		}
	}

	/** An inner operator that takes a file and returns nothing. */
	public static class ConsumingOperator extends Operator {
		/**
		 * It has no output port, so the file it takes never reaches an inner sink.
		 */
		public ConsumingOperator(OperatorDescription description) {
			super(description);
		}
	}

	/** Local Spark; a "tmp" folder in the working folder, as a YARN container has. */
	@BeforeClass
	public static void localSpark() {
		new File("tmp").mkdirs();
		// SparkConf reads spark.* system properties, so the context the runner creates gets two
		// local threads and no UI.
		System.setProperty("spark.master", "local[2]");
		System.setProperty("spark.ui.enabled", "false");
	}

	/** The first inner source wired to an inner sink, and optionally a failing operator. */
	static String passThroughProcess(boolean failing) {
		Process process = new Process();
		ExecutionUnit unit = process.getRootOperator().getSubprocess(0);
		// The loop's file arrives at the first inner source, and whatever reaches an inner sink
		// comes back in the output collection.
		unit.getInnerSources().createPort("input 1").connectTo(unit.getInnerSinks().createPort("output 1"));
		if (failing) {
			// It stays unconnected, yet the tests expect its error, so it runs in every partition.
			unit.addOperator(new FailingOperator(new OperatorDescription(FailingOperator.class.getName())));
		}
		return process.getRootOperator().getXML(false);
	}

	/** The parameters Loop HDFS sends, for a loop over the path. */
	BlobParameterTransferObject<ProcessPushdownParameter> parameters(String process, String loopPath, HandleErrorType handleError) throws Exception {
		BlobParameterTransferObject<ProcessPushdownParameter> pto = new BlobParameterTransferObject<>(ProcessPushdownParameter.class);
		// The process text and the empty object list travel as Base64 blobs; every other value
		// stays plain JSON.
		pto.setParameter(ProcessPushdownParameter.PROCESS_XML, new BlobTO(process));
		pto.setParameter(ProcessPushdownParameter.IOOBJECTS, new BlobTO(new ArrayList<IOObject>()));
		// The runner reads the ordinal as a code, which HandleErrorType.fromCode turns back into
		// the type.
		pto.setParameter(ProcessPushdownParameter.HANDLE_ERROR, handleError.ordinal());
		pto.setParameter(ProcessPushdownParameter.OUTPUT_DIRS, new String[] { folder.getRoot() + "/out" });
		pto.setParameter(ProcessPushdownParameter.POTO_DIR, folder.getRoot() + "/poto");
		pto.setParameter(ProcessPushdownParameter.MONITOR_EXECUTOR_GC, true);
		pto.setParameter(ProcessPushdownParameter.GCMONITOR_LOOKBACK_SECONDS, 60);
		pto.setParameter(ProcessPushdownParameter.GCMONITOR_GCTRESHOLD, 0.98);
		// These keys get empty arrays rather than being left out.
		for (ProcessPushdownParameter key : List.of(ProcessPushdownParameter.ADDITIONAL_PROCESS_CONFIGURATION_KEYS,
				ProcessPushdownParameter.ADDITIONAL_PROCESS_CONFIGURATION_VALUES, ProcessPushdownParameter.EXTENSIONS_USED)) {
			pto.setParameter(key, new String[0]);
		}
		// runsTheProcessOncePerFile expects this macro back in the returned macros.
		pto.setParameter(ProcessPushdownParameter.MACRO_NAMES, new String[] { "shared" });
		pto.setParameter(ProcessPushdownParameter.MACRO_VALUES, new String[] { "same" });
		// The partition macro is set inside each run, yet it must not appear in the returned
		// macros.
		pto.setParameter(ProcessPushdownParameter.SET_PARTITION_MACRO, true);
		pto.setParameter(ProcessPushdownParameter.PARTITION_MACRO_NAME, "partition");
		pto.setParameter(ProcessPushdownParameter.LOG_LIMIT, 1000);
		// The loop path may be null when INPUT_FILES names the files.
		pto.setParameter(ProcessPushdownParameter.LOOP_HDFSPATH, loopPath);
		return pto;
	}

	ProcessOutputTO run(BlobParameterTransferObject<ProcessPushdownParameter> pto) throws Throwable {
		File argFile = folder.newFile();
		// The runner reads this JSON back through RunnerTools.readFromArgFile.
		Files.write(argFile.toPath(), pto.toString().getBytes(StandardCharsets.UTF_8));
		// main runs synchronously, so its exceptions reach the test and assertThrows can see them.
		LoopHdfsRunner.main(new String[] { argFile.getPath() });
		return readPoto();
	}

	ProcessOutputTO readPoto() throws Exception {
		File poto = new File(folder.getRoot(), "poto/part-00000");
		ProcessOutputTO result = ProcessOutputTO.fromJson(new String(Files.readAllBytes(poto.toPath()), StandardCharsets.UTF_8).trim());
		// Sorting the paths in descending order puts children before their parent, so each
		// directory is empty when it is deleted. The poto directory goes too, so the next run in
		// the same test can write it again. The flag file beside it is kept.
		Files.walk(poto.getParentFile().toPath()).map(java.nio.file.Path::toFile).sorted((a, b) -> -a.compareTo(b)).forEach(File::delete);
		return result;
	}

	File inputFolder(String... names) throws Exception {
		File input = folder.newFolder();
		for (String name : names) {
			File file = new File(input, name);
			file.getParentFile().mkdirs();
			// Each file holds "content of" plus its own name, so contents() can tell which input
			// each output came from.
			Files.write(file.toPath(), ("content of " + name).getBytes(StandardCharsets.UTF_8));
		}
		return input;
	}

	/** The content of each output file, by the partition it came from. */
	static Set<String> contents(ProcessOutputTO poto) throws Exception {
		Set<String> contents = new TreeSet<>();
		for (Object object : ((IOObjectCollection<?>) poto.getIoObjects().get(0)).getObjects()) {
			FileObject file = (FileObject) object;
			String partition = new File(file.getAnnotations().get("partition")).getName();
			contents.add(partition + ": " + new String(file.openStream().readAllBytes(), StandardCharsets.UTF_8));
		}
		return contents;
	}

	@Test
	public void runsTheProcessOncePerFile() throws Throwable {
		File input = inputFolder("a.txt", "b.txt", "c.csv");

		ProcessOutputTO poto = run(parameters(passThroughProcess(false), input.getPath(), HandleErrorType.FAST_FAIL));

		assertEquals(1, poto.getIoObjects().size());
		assertEquals(Set.of("a.txt: content of a.txt", "b.txt: content of b.txt", "c.csv: content of c.csv"), contents(poto));
		// There are three log record entries, one for the partition of each file.
		assertEquals(3, poto.getLogRecords().size());
		assertEquals("same", poto.getMacros().get("shared"));
		assertFalse(poto.getMacros().containsKey("task"));
		assertFalse(poto.getMacros().containsKey("partition"));
	}

	@Test
	public void listsTheInputInFourModes() throws Throwable {
		File input = inputFolder("a.txt", "b.csv", "sub/c.txt");
		String process = passThroughProcess(false);

		BlobParameterTransferObject<ProcessPushdownParameter> pto = parameters(process, input.getPath(), HandleErrorType.FAST_FAIL);
		// With no filter and no recursion, sub/c.txt is left out.
		assertEquals(Set.of("a.txt: content of a.txt", "b.csv: content of b.csv"), contents(run(pto)));
		pto.setParameter(ProcessPushdownParameter.LOOP_FILTER, "*.txt");
		assertEquals(Set.of("a.txt: content of a.txt"), contents(run(pto)));
		pto.setParameter(ProcessPushdownParameter.LOOP_RECURSIVE, true);
		assertEquals(Set.of("a.txt: content of a.txt", "c.txt: content of sub/c.txt"), contents(run(pto)));
		// An empty filter matches every file again, including those found recursively.
		pto.setParameter(ProcessPushdownParameter.LOOP_FILTER, "");
		assertEquals(Set.of("a.txt: content of a.txt", "b.csv: content of b.csv", "c.txt: content of sub/c.txt"), contents(run(pto)));
		// With no loop path, only the listed files are used.
		pto = parameters(process, null, HandleErrorType.FAST_FAIL);
		pto.setParameter(ProcessPushdownParameter.INPUT_FILES, new String[] { input + "/b.csv" });
		assertEquals(Set.of("b.csv: content of b.csv"), contents(run(pto)));
	}

	@Test
	public void aFailingPartitionFailsFastOrIsIgnored() throws Throwable {
		File input = inputFolder("a.txt");
		BlobParameterTransferObject<ProcessPushdownParameter> pto = parameters(passThroughProcess(false), null, HandleErrorType.FAST_FAIL);
		// missing.txt does not exist, so its partition fails.
		pto.setParameter(ProcessPushdownParameter.INPUT_FILES, new String[] { input + "/a.txt", input + "/missing.txt" });

		assertThrows(Exception.class, () -> run(pto));
		// Even though the run throws, the poto is still written and holds the failure, which names
		// the missing file.
		assertTrue(readPoto().getProcessException().getProcessException().toString().contains("missing.txt"));

		pto.setParameter(ProcessPushdownParameter.HANDLE_ERROR, HandleErrorType.IGNORE_ERROR.ordinal());
		// The same parameters with errors ignored: the failed partition drops out and a.txt still
		// comes back.
		ProcessOutputTO poto = run(pto);
		assertNull(poto.getProcessException());
		assertEquals(Set.of("a.txt: content of a.txt"), contents(poto));
		// No PartitionLogHandler stays on the root logger after a run, even one with a failed
		// partition.
		assertFalse(Arrays.stream(LogService.getRoot().getHandlers()).anyMatch(PartitionLogHandler.class::isInstance));
	}

	@Test
	public void aLocalCopyThatTheProcessDoesNotReturnIsRemoved() throws Throwable {
		// The name comes from this test's own folder, so the tmpdir check below cannot match files
		// left by other runs.
		String name = folder.getRoot().getName() + ".txt";
		File input = inputFolder(name);
		Process process = new Process();
		ExecutionUnit unit = process.getRootOperator().getSubprocess(0);
		Operator consumer = new ConsumingOperator(new OperatorDescription(ConsumingOperator.class.getName()));
		unit.addOperator(consumer);
		unit.getInnerSources().createPort("input 1").connectTo(consumer.getInputPorts().createPort("file"));

		run(parameters(process.getRootOperator().getXML(false), input.getPath(), HandleErrorType.FAST_FAIL));

		// No local copy whose name ends in "-" plus the file name may remain in java.io.tmpdir.
		assertEquals(0, new File(System.getProperty("java.io.tmpdir")).list((dir, copy) -> copy.endsWith("-" + name)).length);
	}

	@Test
	public void aUserErrorStopsTheNextAttemptEarly() throws Throwable {
		File input = inputFolder("a.txt");
		BlobParameterTransferObject<ProcessPushdownParameter> pto = parameters(passThroughProcess(true), input.getPath(), HandleErrorType.FAST_FAIL);

		// The UserError reaches the test itself, not wrapped in Spark's exception.
		UserError error = assertThrows(UserError.class, () -> run(pto));
		assertEquals(143, error.getCode());
		assertEquals(143, ((UserError) readPoto().getProcessException().getProcessException()).getCode());
		// The flag file sits beside the poto directory, so readPoto leaves it in place for the
		// retry.
		assertTrue(new File(folder.getRoot(), "poto_PROCESS_ERROR_FLAG").exists());

		// With the flag present, the second run fails as a SparkException whose message starts
		// with "UserError occured".
		SparkException retry = assertThrows(SparkException.class, () -> run(pto));
		assertTrue(retry.getMessage().startsWith("UserError occured"));
	}
}
