// Stand-in for the host's API (com.rapidminer.*): a file object over a local file.
package com.rapidminer.operator.nio.file;

import com.rapidminer.operator.OperatorException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class SimpleFileObject extends FileObject {

    private static final long serialVersionUID = 1L;

    private final File file;

    public SimpleFileObject(File file) {
        this.file = file;
    }

    @Override
    public InputStream openStream() throws OperatorException {
        try {
            return new FileInputStream(file);
        } catch (IOException e) {
            throw new OperatorException("Cannot open " + file, e);
        }
    }
}
