// Stand-in for the host's API (com.rapidminer.*): a file that travels between operators.
package com.rapidminer.operator.nio.file;

import com.rapidminer.operator.AbstractIOObject;
import com.rapidminer.operator.OperatorException;

import java.io.InputStream;

public abstract class FileObject extends AbstractIOObject {

    private static final long serialVersionUID = 1L;

    public abstract InputStream openStream() throws OperatorException;
}
