package eu.obsavo.io.hdfs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.rapidminer.Process;
import com.rapidminer.operator.Operator;
import com.rapidminer.operator.OperatorDescription;
import com.rapidminer.operator.UserError;
import com.rapidminer.operator.nio.file.BinaryEntryFileObject;
import com.rapidminer.operator.nio.file.FileObject;
import com.rapidminer.operator.ports.metadata.CollectionMetaData;
import com.rapidminer.operator.ports.metadata.MetaData;
import com.rapidminer.parameter.ParameterType;

import eu.obsavo.ObsavoNest;
import eu.obsavo.connections.ObsavoConnectionEntry;
import eu.obsavo.datahandler.mapreducehdfs.HdfsFileStatus;
import eu.obsavo.datahandler.mapreducehdfs.MapReduceHDFSHandler;
import eu.obsavo.spark.IOTools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InterruptedIOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HdfsReadOperatorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The operator class needs a public constructor taking an OperatorDescription, which is keyed
     * by the class's full name; without that constructor the calling test fails with
     * NoSuchMethodException.
     */
    static <T extends Operator> T create(Class<T> type) throws Exception {
        return type.getConstructor(OperatorDescription.class).newInstance(new OperatorDescription(type.getName()));
    }

    /** A connection whose file system is the local one. */
    static ObsavoConnectionEntry localConnection() {
        Properties properties = new Properties();
        properties.setProperty("fs.defaultFS", "file:///");
        return new ObsavoConnectionEntry(properties);
    }

    /**
     * Each name becomes a file below root holding "content of " plus the name, so "sub/c.txt"
     * creates the folder sub and holds "content of sub/c.txt". An existing file is overwritten.
     * Root is returned so a call can go straight on to getPath.
     */
    static File files(File root, String... names) throws Exception {
        for (String name : names) {
            File file = new File(root, name);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), ("content of " + name).getBytes());
        }
        return root;
    }

    @Test
    public void theRunEndsAtTheLicenceCheckEvenWithoutPath() throws Exception {
        // The operator runs with no parameters set at all; the assertion pins the code of the user
        // error this run stops at.
        Process process = new Process();
        process.getRootOperator().getSubprocess(0).addOperator(create(HdfsReadOperator.class));

        UserError error = assertThrows(UserError.class, process::run);

        assertEquals(1403, error.getCode());
    }

    /**
     * The metadata transformation runs first so that the port's metadata reflects the parameters
     * set so far; fileOutputPort is read directly from within the same package.
     */
    private static MetaData predicted(HdfsReadOperator read) {
        read.transformMetaData();
        return read.fileOutputPort.getMetaData();
    }

    @Test
    public void predictsTheOutputByParameters() throws Exception {
        HdfsReadOperator read = create(HdfsReadOperator.class);
        assertEquals(HdfsInputStreamFileObject.class, ((CollectionMetaData) predicted(read)).getElementMetaData().getObjectClass());

        read.setParameter("Result is collection", "false");
        read.setParameter("HDFS path", "/data/a.csv");
        assertEquals(HdfsInputStreamFileObject.class, predicted(read).getObjectClass());
        // A path ending in a slash is still predicted as a collection although collections were
        // switched off.
        read.setParameter("HDFS path", "/data/");
        assertTrue(predicted(read) instanceof CollectionMetaData);

        read.setParameter("HDFS path", "/data/a.csv");
        read.setParameter("Download", "true");
        assertEquals(FileObject.class, predicted(read).getObjectClass());
        // A local destination keeps the prediction at FileObject; only Repository folder gives
        // BinaryEntryFileObject.
        read.setParameter("Download destination", "Local folder");
        assertEquals(FileObject.class, predicted(read).getObjectClass());
        read.setParameter("Download destination", "Repository folder");
        assertEquals(BinaryEntryFileObject.class, predicted(read).getObjectClass());
    }

    @Test
    public void insideANestTheConnectionAndDownloadParametersAreHidden() throws Exception {
        HdfsReadOperator read = create(HdfsReadOperator.class);
        List<String> outside = read.getParameterTypes().stream().map(ParameterType::getKey).collect(Collectors.toList());
        // The keys are asked for again after the move, because what getParameterTypes returns
        // depends on whether the operator sits in an ObsavoNest.
        create(ObsavoNest.class).getSubprocess(0).addOperator(read);
        List<String> inside = read.getParameterTypes().stream().map(ParameterType::getKey).collect(Collectors.toList());

        assertEquals(List.of("connection", "HDFS path", "Filename filter", "Recursive", "Result is collection", "Download",
                "Download destination", "Repository folder", "Download folder"), outside);
        assertEquals(List.of("HDFS path", "Filename filter", "Recursive", "Result is collection"), inside);
        // With no HDFS path set inside the nest, switching collections off still yields collection
        // metadata.
        read.setParameter("Result is collection", "false");
        assertTrue(predicted(read) instanceof CollectionMetaData);
    }

    static String[] names(HdfsFileStatus[] statuses) {
        // Only the last path component of each status is kept, and the names are sorted, so the
        // comparisons don't depend on listing order.
        return Arrays.stream(statuses).map(status -> new org.apache.hadoop.fs.Path(status.getHdfsPath()).getName()).sorted().toArray(String[]::new);
    }

    @Test
    public void listsFilesFlatByGlobAndRecursively() throws Exception {
        String root = files(folder.getRoot(), "a.txt", "b.csv", "sub/c.txt").getPath();
        try (MapReduceHDFSHandler hdfs = new MapReduceHDFSHandler(localConnection())) {
            // An empty filter lists the direct children, folder sub included; the next assertion
            // shows it is the single non-file entry.
            HdfsFileStatus[] all = hdfs.getFileStatus(root, "");
            assertArrayEquals(new String[] { "a.txt", "b.csv", "sub" }, names(all));
            assertEquals(1, Arrays.stream(all).filter(status -> !status.isFile()).count());
            // A flat glob skips sub/c.txt, the recursive listing finds it, and a path naming a
            // file lists that file alone.
            assertArrayEquals(new String[] { "a.txt" }, names(hdfs.getFileStatus(root, "*.txt")));
            assertArrayEquals(new String[] { "a.txt", "c.txt" }, names(hdfs.getFileStatusRecursive(root, "*.txt")));
            assertArrayEquals(new String[] { "c.txt" }, names(hdfs.getFileStatus(root + "/sub/c.txt", "")));
        }
    }

    /** Runs the download over the files below the path, as doWork does after the licence check. */
    static Set<String> download(HdfsReadOperator read, String root, boolean exact) throws Exception {
        // The private download method is found by its exact parameter types, so changing its
        // signature makes this throw NoSuchMethodException. Whatever it throws arrives wrapped in
        // an InvocationTargetException.
        Method download = HdfsReadOperator.class.getDeclaredMethod("download", String.class, boolean.class,
                ParametrizedFileObjectCollection.class, MapReduceHDFSHandler.class, HdfsFileStatus[].class);
        download.setAccessible(true);
        ParametrizedFileObjectCollection result = new ParametrizedFileObjectCollection(root, "", true);
        try (MapReduceHDFSHandler hdfs = new MapReduceHDFSHandler(localConnection())) {
            // A recursive listing of root with an empty filter is handed over, so files in
            // subfolders are downloaded too.
            download.invoke(read, root, exact, result, hdfs, hdfs.getFileStatusRecursive(root, ""));
        }
        // Each entry pairs the file object's class name with its content in a sorted set, so the
        // tests check what kind of object was made and what it reads, in any order.
        Set<String> contents = new TreeSet<>();
        for (FileObject file : result.getObjects()) {
            contents.add(file.getClass().getSimpleName() + ": " + new String(file.openStream().readAllBytes()));
        }
        return contents;
    }

    @Test
    public void downloadsKeepTheFoldersAndReuseMatchingCopies() throws Exception {
        String root = files(folder.newFolder(), "a.txt", "sub/b.txt").getPath();
        File local = folder.newFolder();
        HdfsReadOperator read = create(HdfsReadOperator.class);
        new Process().getRootOperator().getSubprocess(0).addOperator(read);
        read.setParameter("Download", "true");
        read.setParameter("Download destination", "Local folder");
        read.setParameter("Download folder", local.getPath());

        assertEquals(Set.of("SimpleFileObject: content of a.txt", "SimpleFileObject: content of sub/b.txt"), download(read, root, false));
        assertEquals("content of sub/b.txt", Files.readString(local.toPath().resolve("sub/b.txt")));
        Path copy = local.toPath().resolve("a.txt");
        // The uppercase text has the original's length, and the copy gets the source's
        // modification time. The second run returns the uppercase text, so a copy matching in size
        // and time is reused instead of being fetched again.
        Files.writeString(copy, "CONTENT OF a.txt");
        copy.toFile().setLastModified(new File(root, "a.txt").lastModified());
        assertEquals(Set.of("SimpleFileObject: CONTENT OF a.txt", "SimpleFileObject: content of sub/b.txt"), download(read, root, false));

        // Repository paths such as //Local/downloads now resolve below this fresh folder.
        System.setProperty("rapidminer.repositories", folder.newFolder().getPath());
        read.setParameter("Download destination", "Repository folder");
        read.setParameter("Repository folder", "//Local/downloads");
        assertEquals(Set.of("BinaryEntryFileObject: content of a.txt", "BinaryEntryFileObject: content of sub/b.txt"), download(read, root, false));

        // a single requested file that cannot be copied (its download folder is a file) is a user error
        read.setParameter("Download destination", "Local folder");
        // The download folder now names the copy of a.txt, which is a file, so no folder can be
        // made there.
        read.setParameter("Download folder", copy.toString());
        read.setParameter("Result is collection", "false");
        // Because invoke wraps the failure, its cause is the thing checked for the UserError.
        Exception error = assertThrows(Exception.class, () -> download(read, root + "/sub/b.txt", true));
        assertTrue(error.getCause() instanceof UserError);
    }

    @Test
    public void aStopEndsACopyAndForcedWritesMakeTheirFolders() throws Exception {
        // 200,000 bytes exceed the 64 KiB buffer, so a full copy takes four reads: three of 65,536
        // bytes and one of 3,392. A supplier that always answers true stops the copy right after
        // the first read, before anything is written.
        byte[] content = new byte[200_000];
        assertThrows(InterruptedIOException.class,
                () -> IOTools.copyStreamSynchronously(new ByteArrayInputStream(content), new ByteArrayOutputStream(), () -> true));
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        IOTools.copyStreamSynchronously(new ByteArrayInputStream(content), copy, () -> false);
        assertEquals(content.length, copy.size());

        // forceWriteFile creates the missing x and y folders itself; the last assertion shows
        // nothing is written one level up at x/a.csv.
        Path file = folder.getRoot().toPath().resolve("x/y/a.csv");
        IOTools.forceWriteFile(new ByteArrayInputStream("new".getBytes()), folder.getRoot().toPath(), file, () -> false);
        assertEquals("new", Files.readString(file));
        assertFalse(new File(folder.getRoot(), "x/a.csv").exists());
    }
}
