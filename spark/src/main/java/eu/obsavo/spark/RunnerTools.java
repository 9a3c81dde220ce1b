package eu.obsavo.spark;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.spark.api.java.JavaSparkContext;

public final class RunnerTools {

	private RunnerTools() {
	}

	/** The content of the argument file, which holds a parameter object's string form. */
	public static String readFromArgFile(String argFile) {
		try {
			return new String(Files.readAllBytes(Paths.get(argFile)), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The input directory qualified on the context's file system; no directory stays null. */
	public static String resolveInputDir(JavaSparkContext sc, String inputDir) throws IOException {
		if (inputDir == null) {
			return null;
		}
		return FileSystem.get(sc.hadoopConfiguration()).makeQualified(new Path(inputDir)).toString();
	}
}
