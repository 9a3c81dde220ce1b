// Stand-in for the host's API (com.rapidminer.*): a process: a root operator whose main sub-process runs,
// and its macros. The stand-in has no stop button, so a process is never stopped.
package com.rapidminer;

import com.rapidminer.operator.ExecutionUnit;
import com.rapidminer.operator.IOContainer;
import com.rapidminer.operator.OperatorDescription;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.ProcessRootOperator;
import com.rapidminer.repository.RepositoryAccessor;

import java.io.IOException;

public class Process {

    private final ProcessRootOperator rootOperator;
    private final MacroHandler macroHandler = new MacroHandler();

    public Process() {
        this(new ProcessRootOperator(new OperatorDescription(ProcessRootOperator.class.getName())));
    }

    /** The process read from its text form (see Operator.getXML). */
    public Process(String xml) throws IOException {
        this(ExecutionUnit.readProcess(xml));
    }

    private Process(ProcessRootOperator rootOperator) {
        this.rootOperator = rootOperator;
        rootOperator.setProcess(this);
    }

    public ProcessRootOperator getRootOperator() {
        return rootOperator;
    }

    public MacroHandler getMacroHandler() {
        return macroHandler;
    }

    /** Runs the main process; its results are what reached its inner sinks. */
    public IOContainer run() throws OperatorException {
        rootOperator.execute();
        return rootOperator.getSubprocess(0).getInnerSinks().createIOContainer(false);
    }

    public RepositoryAccessor getRepositoryAccessor() {
        return new RepositoryAccessor();
    }

    public boolean isStopped() {
        return false;
    }
}
