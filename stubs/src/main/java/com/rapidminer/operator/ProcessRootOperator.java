// Stand-in for the host's API (com.rapidminer.*): the outermost operator of a process; its sub-process
// is the process's main process.
package com.rapidminer.operator;

import com.rapidminer.Process;

public class ProcessRootOperator extends OperatorChain {

    private Process process;

    public ProcessRootOperator(OperatorDescription description) {
        super(description, "Main Process");
    }

    public void setProcess(Process process) {
        this.process = process;
    }

    @Override
    public Process getProcess() {
        return process;
    }
}
