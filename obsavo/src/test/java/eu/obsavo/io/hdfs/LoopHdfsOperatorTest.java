/*
 * Tests Loop HDFS inside an ObsavoNest whose connection runs Spark on a local master and HDFS on
 * the local file system. loopInNest builds that process and wires the inner process so that its
 * inputs pass straight through. Each test then feeds the outer input ports directly, runs the
 * whole process and reads the outer output ports. The checks cover one inner run per file with a
 * second input reaching every run, skipping a failing file, no output for a mixed collection,
 * which memory parameters a compatibility level shows, and the predicted output metadata.
 */
package eu.obsavo.io.hdfs;

import static eu.obsavo.io.hdfs.HdfsReadOperatorTest.create;
import static eu.obsavo.io.hdfs.HdfsReadOperatorTest.files;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.rapidminer.Process;
import com.rapidminer.example.Attribute;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.example.table.DataRow;
import com.rapidminer.example.utils.ExampleSets;
import com.rapidminer.operator.ExecutionUnit;
import com.rapidminer.operator.IOObject;
import com.rapidminer.operator.IOObjectCollection;
import com.rapidminer.operator.OperatorVersion;
import com.rapidminer.operator.ProcessSetupError;
import com.rapidminer.operator.nio.file.FileObject;
import com.rapidminer.operator.nio.file.SimpleFileObject;
import com.rapidminer.operator.ports.metadata.CollectionMetaData;
import com.rapidminer.operator.ports.metadata.ExampleSetMetaData;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.tools.Ontology;

import eu.obsavo.ObsavoNest;
import eu.obsavo.datahandler.mapreducehdfs.HdfsFileStatus;
import eu.obsavo.operator.meta.LoopHdfsOperator;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LoopHdfsOperatorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Does the host's part: a process with a nest on a local connection (stored in the repository
     * stand-in) holding Loop HDFS, whose inner process wires its first two sources to two sinks. Inner
     * operators on executors need a "tmp" folder in the working folder, as YARN containers have.
     */
    LoopHdfsOperator loopInNest() throws Exception {
        // "tmp" is made relative to the JVM's working folder, not the temporary folder, so it
        // stays after the test.
        new File("tmp").mkdirs();
        File repositories = folder.newFolder();
        System.setProperty("rapidminer.repositories", repositories.getPath());
        // The files helper creates Local/cluster along with its folder. The next line replaces its
        // content with the connection's properties, where local[2] runs Spark in this JVM on two
        // threads.
        files(repositories, "Local/cluster");
        Files.write(new File(repositories, "Local/cluster").toPath(),
                List.of("fs.defaultFS=file:///", "spark.master=local[2]", "spark.ui.enabled=false"));
        Process process = new Process();
        ObsavoNest nest = create(ObsavoNest.class);
        nest.setParameter("connection", "//Local/cluster");
        process.getRootOperator().getSubprocess(0).addOperator(nest);
        LoopHdfsOperator loop = create(LoopHdfsOperator.class);
        nest.getSubprocess(0).addOperator(loop);
        ExecutionUnit inner = loop.getSubprocess(0);
        // Each inner run hands input 1 to output 1 and input 2 to output 2 unchanged, so the outer
        // outputs show what every run received.
        for (String port : List.of("1", "2")) {
            inner.getInnerSources().getPortByName("input " + port).connectTo(inner.getInnerSinks().getPortByName("output " + port));
        }
        return loop;
    }

    /**
     * Each element is read as a FileObject. The set makes the check independent of the order Spark
     * returns results in, though equal contents collapse into one entry.
     */
    static Set<String> contents(IOObject output) throws Exception {
        Set<String> contents = new TreeSet<>();
        for (Object file : ((IOObjectCollection<?>) output).getObjects()) {
            contents.add(new String(((FileObject) file).openStream().readAllBytes()));
        }
        return contents;
    }

    @Test
    public void runsTheInnerProcessPerFileOnSpark() throws Exception {
        String input = files(folder.newFolder(), "a.txt", "b.txt", "c.txt").getPath();
        LoopHdfsOperator loop = loopInNest();
        // A one-row example set with x set to 42 goes to input 2, so each run's copy can be
        // checked for that value.
        Attribute attribute = new Attribute("x", Ontology.REAL);
        attribute.setTableIndex(0);
        DataRow row = new DataRow(1);
        row.set(attribute, 42);
        ExampleSet exampleSet = ExampleSets.from(List.of(attribute)).addDataRow(row).build();
        loop.getInputPorts().getPortByName("input 1").receive(new ParametrizedFileObjectCollection(input, "", false));
        loop.getInputPorts().getPortByName("input 2").receive(exampleSet);

        loop.getProcess().run();

        // There is one result per file: three contents on output 1 and three example sets on
        // output 2, each still holding 42.
        assertEquals(Set.of("content of a.txt", "content of b.txt", "content of c.txt"), contents(loop.getOutputPorts().getPortByName("output 1").getRawData()));
        List<?> exampleSets = ((IOObjectCollection<?>) loop.getOutputPorts().getPortByName("output 2").getRawData()).getObjects();
        assertEquals(3, exampleSets.size());
        for (Object set : exampleSets) {
            assertEquals(42, ((ExampleSet) set).getExample(0).getValue(attribute), 0);
        }
    }

    @Test
    public void loopsOverHdfsFileObjectsIgnoringAFailingFile() throws Exception {
        String input = files(folder.newFolder(), "a.txt", "b.txt").getPath();
        LoopHdfsOperator loop = loopInNest();
        // With the error handling parameter at 1, the test expects the missing file to drop out
        // while the other files still run.
        loop.setParameter(LoopHdfsOperator.PARAMETER_HANDLE_ERROR, "1");
        IOObjectCollection<HdfsInputStreamFileObject> files = new IOObjectCollection<>();
        for (String name : List.of("a.txt", "missing.txt", "b.txt")) {
            // Each status is built by hand with a path under the input folder. missing.txt is
            // never written, so only its run fails.
            files.add(new HdfsInputStreamFileObject(null, new HdfsFileStatus(new FileStatus(1, false, 1, 1, 1, new Path("file://" + input, name)))));
        }
        loop.getInputPorts().getPortByName("input 1").receive(files);

        loop.getProcess().run();

        assertEquals(Set.of("content of a.txt", "content of b.txt"), contents(loop.getOutputPorts().getPortByName("output 1").getRawData()));

        // a collection that also holds other file objects is no HDFS file collection: no file is looped
        IOObjectCollection<FileObject> mixed = new IOObjectCollection<>();
        // The first HDFS object is mixed with a plain SimpleFileObject of the same file.
        mixed.add(files.getElement(0, false));
        mixed.add(new SimpleFileObject(new File(input, "a.txt")));
        loop = loopInNest();
        loop.getInputPorts().getPortByName("input 1").receive(mixed);

        loop.getProcess().run();

        // No result at all reaches output 1, not even an empty collection.
        assertNull(loop.getOutputPorts().getPortByName("output 1").getRawData());
    }

    static boolean shown(LoopHdfsOperator loop, String key) {
        // The result is true when no parameter with the key is hidden, which also holds for a key
        // that does not exist.
        return loop.getParameterTypes().stream().filter(type -> type.getKey().equals(key)).noneMatch(ParameterType::isHidden);
    }

    @Test
    public void designTimeMemoryParametersAndExampleSetOutputs() throws Exception {
        LoopHdfsOperator loop = loopInNest();
        assertTrue(shown(loop, "cluster_resources_%") && shown(loop, "executor_memory_%"));
        assertFalse(shown(loop, "cluster_resources_limit_%") || shown(loop, "max_node_memory_%"));
        // At compatibility level 7.4.1 the two pairs of memory parameters swap visibility.
        loop.setCompatibilityLevel(new OperatorVersion("7.4.1"));
        assertTrue(shown(loop, "cluster_resources_limit_%") && shown(loop, "max_node_memory_%"));
        assertFalse(shown(loop, "cluster_resources_%") || shown(loop, "executor_memory_%"));

        // Once the inner sink's output 1 gets example set metadata, the outer output 1 is
        // predicted as a collection of example sets, and the first entry in the error list is a
        // warning.
        loop.getSubprocess(0).getInnerSinks().getPortByName("output 1").receiveMD(new ExampleSetMetaData());
        loop.transformMetaData();

        CollectionMetaData predicted = (CollectionMetaData) loop.getOutputPorts().getPortByName("output 1").getMetaData();
        assertEquals(ExampleSet.class, predicted.getElementMetaData().getObjectClass());
        assertEquals(ProcessSetupError.Severity.WARNING, loop.getErrorList().get(0).getSeverity());
    }
}
