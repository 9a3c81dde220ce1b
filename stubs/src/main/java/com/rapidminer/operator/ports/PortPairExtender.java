// Stand-in for the host's API (com.rapidminer.*): pairs of ports, numbered "name 1", "name 2", ..., each
// joining an input port to an output port, such as an operator's inputs to its sub-process's inner
// sources. A new pair appears when a port of the last one is connected.
package com.rapidminer.operator.ports;

import com.rapidminer.operator.ports.metadata.MDTransformationRule;
import com.rapidminer.operator.ports.metadata.MetaData;

import java.util.ArrayList;
import java.util.List;

public class PortPairExtender {

    public static class PortPair {

        private final InputPort inputPort;
        private final OutputPort outputPort;

        PortPair(InputPort inputPort, OutputPort outputPort) {
            this.inputPort = inputPort;
            this.outputPort = outputPort;
        }

        public InputPort getInputPort() {
            return inputPort;
        }

        public OutputPort getOutputPort() {
            return outputPort;
        }
    }

    private final String name;
    private final InputPorts inputPorts;
    private final OutputPorts outputPorts;
    private final List<PortPair> pairs = new ArrayList<>();

    public PortPairExtender(String name, InputPorts inputPorts, OutputPorts outputPorts) {
        this.name = name;
        this.inputPorts = inputPorts;
        this.outputPorts = outputPorts;
        inputPorts.addConnectionListener(this::addPairIfLastConnected);
        outputPorts.addConnectionListener(this::addPairIfLastConnected);
    }

    /** Creates the first pair. */
    public void start() {
        addPair();
    }

    private void addPairIfLastConnected() {
        PortPair last = pairs.isEmpty() ? null : pairs.get(pairs.size() - 1);
        if (last != null && (last.getInputPort().isConnected() || last.getOutputPort().isConnected())) {
            addPair();
        }
    }

    private void addPair() {
        String portName = name + " " + (pairs.size() + 1);
        PortPair pair = new PortPair(inputPorts.createPort(portName), outputPorts.createPort(portName));
        pairs.add(pair);
    }

    public List<PortPair> getManagedPairs() {
        return new ArrayList<>(pairs);
    }

    /** Delivers each pair's input data on its output port. */
    public void passDataThrough() {
        pairs.forEach(pair -> pair.getOutputPort().deliver(pair.getInputPort().getRawData()));
    }

    /** A rule passing each pair's input metadata, transformed, on to its output port. */
    public MDTransformationRule makePassThroughRule() {
        return () -> pairs.stream().filter(pair -> pair.getInputPort().getMetaData() != null)
                .forEach(pair -> pair.getOutputPort().deliverMD(transformMetaData(pair.getInputPort().getMetaData())));
    }

    protected MetaData transformMetaData(MetaData md) {
        return md;
    }
}
