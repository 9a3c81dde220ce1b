package eu.obsavo.io.hdfs;

import com.rapidminer.operator.IOObjectCollection;
import com.rapidminer.operator.nio.file.FileObject;

/**
 * Holds the result of an {@link HdfsReadOperator} as a collection of {@link FileObject}s
 * plus the input parameters for the operator.
 */
public class ParametrizedFileObjectCollection extends IOObjectCollection<FileObject> {

    private static final long serialVersionUID = 3362663931405485983L;

    /**
     * Kept so a consumer can see what was requested even when the collection is empty, as it
     * always is inside a nest.
     */
    private final String path;
    private final String filter;
    private final boolean isRecursive;

    ParametrizedFileObjectCollection(String path, String filter, boolean isRecursive) {
        super();
        this.path = path;
        this.filter = filter;
        this.isRecursive = isRecursive;
    }

    public String getPath() {
        return path;
    }

    public String getFilter() {
        return filter;
    }

    public boolean isRecursive() {
        return isRecursive;
    }
}
