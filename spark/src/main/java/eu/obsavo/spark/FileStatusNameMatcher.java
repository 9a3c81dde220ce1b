package eu.obsavo.spark;

import java.util.function.Predicate;

import javax.annotation.Nullable;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.GlobPattern;

/**
 * Matches the file's name with a globbing pattern. Can also match any file if
 * no pattern is given.
 * 
 */
class FileStatusNameMatcher implements Predicate<FileStatus> {

	/**
	 * Fixed when the matcher is built, so the null check runs once, not on every test.
	 */
	final Predicate<FileStatus> condition;

	/**
	 * Creates a matcher for file statuses. The matching is done by file name
	 * via globbing.
	 * 
	 * @param pattern
	 *            the globbing pattern; if {@code null}, the filter will not
	 *            filter anything, it will always return true
	 */
	public FileStatusNameMatcher(@Nullable String pattern) {
		if (pattern == null) {
			condition = (x) -> true;
		} else {
			// Compiled once here and reused for every status tested.
			GlobPattern p = new GlobPattern(pattern);
			// Matches only the last path component; directory parts of the path are never matched.
			condition = (x) -> p.matches(x.getPath().getName());
		}
	}

	@Override
	public boolean test(FileStatus fileStatus) {
		return condition.test(fileStatus);
	}
}
