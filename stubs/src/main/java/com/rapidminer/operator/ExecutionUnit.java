// Stand-in for the host's API (com.rapidminer.*): a sub-process: operators run in order, with inner
// sources (data from the enclosing operator) and inner sinks (data back to it), joined by port
// connections. Also reads and writes the process text form.
package com.rapidminer.operator;

import com.rapidminer.operator.ports.InputPort;
import com.rapidminer.operator.ports.InputPorts;
import com.rapidminer.operator.ports.OutputPort;
import com.rapidminer.operator.ports.OutputPorts;
import com.rapidminer.operator.ports.Port;
import com.rapidminer.operator.ports.Ports;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class ExecutionUnit {

    private final OperatorChain enclosingOperator;
    private final OutputPorts innerSources;
    private final InputPorts innerSinks;
    private final List<Operator> operators = new ArrayList<>();

    public ExecutionUnit(OperatorChain enclosingOperator, String name) {
        this.enclosingOperator = enclosingOperator;
        innerSources = new OutputPorts(enclosingOperator, true);
        innerSinks = new InputPorts(enclosingOperator, true);
    }

    public OperatorChain getEnclosingOperator() {
        return enclosingOperator;
    }

    public OutputPorts getInnerSources() {
        return innerSources;
    }

    public InputPorts getInnerSinks() {
        return innerSinks;
    }

    public void addOperator(Operator operator) {
        operators.add(operator);
        operator.setExecutionUnit(this);
    }

    public List<Operator> getOperators() {
        return new ArrayList<>(operators);
    }

    /** Runs the enabled operators in the order they were added. */
    public void execute() throws OperatorException {
        for (Operator operator : operators) {
            if (operator.isEnabled()) {
                operator.execute();
            }
        }
    }

    Element toXML(Document document) {
        Element element = document.createElement("process");
        innerSources.getAllPorts().forEach(port -> element.appendChild(named(document, "source", port.getName())));
        innerSinks.getAllPorts().forEach(port -> element.appendChild(named(document, "sink", port.getName())));
        operators.forEach(operator -> element.appendChild(operator.toXML(document)));
        writeConnections(document, element, innerSources);
        operators.forEach(operator -> writeConnections(document, element, operator.getOutputPorts()));
        return element;
    }

    private static Element named(Document document, String tag, String name) {
        Element element = document.createElement(tag);
        element.setAttribute("name", name);
        return element;
    }

    private static void writeConnections(Document document, Element element, OutputPorts ports) {
        for (OutputPort port : ports.getAllPorts()) {
            if (port.isConnected()) {
                Element connect = document.createElement("connect");
                // An inner-side end is written here as an empty from_op or to_op value, whereas
                // the host's process files leave that attribute out. readXML accepts both forms,
                // because DOM getAttribute gives an empty string for an attribute that is absent.
                connect.setAttribute("from_op", operatorName(port));
                connect.setAttribute("from_port", port.getName());
                connect.setAttribute("to_op", operatorName(port.getDestination()));
                connect.setAttribute("to_port", port.getDestination().getName());
                element.appendChild(connect);
            }
        }
    }

    /** The operator's name, or "" for the inner side of the sub-process. */
    private static String operatorName(Port port) {
        return port.getPorts().isInner() ? "" : port.getPorts().getOwner().getName();
    }

    void readXML(Element element) throws ReflectiveOperationException {
        children(element, "source").forEach(source -> port(innerSources, source.getAttribute("name")));
        children(element, "sink").forEach(sink -> port(innerSinks, sink.getAttribute("name")));
        for (Element operator : children(element, "operator")) {
            addOperator(Operator.fromXML(operator));
        }
        for (Element connect : children(element, "connect")) {
            String from = connect.getAttribute("from_op");
            String to = connect.getAttribute("to_op");
            OutputPort source = port(from.isEmpty() ? innerSources : getOperatorByName(from).getOutputPorts(), connect.getAttribute("from_port"));
            source.connectTo(port(to.isEmpty() ? innerSinks : getOperatorByName(to).getInputPorts(), connect.getAttribute("to_port")));
        }
    }

    private Operator getOperatorByName(String operatorName) {
        return operators.stream().filter(operator -> operator.getName().equals(operatorName)).findFirst().orElseThrow();
    }

    /** The named port, created when the operator makes its ports on demand. */
    private static <T extends Port> T port(Ports<T> ports, String portName) {
        T port = ports.getPortByName(portName);
        return port != null ? port : ports.createPort(portName);
    }

    static List<Element> children(Element element, String tag) {
        List<Element> children = new ArrayList<>();
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && ((Element) node).getTagName().equals(tag)) {
                children.add((Element) node);
            }
        }
        return children;
    }

    static String write(Function<Document, Element> content) {
        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            document.appendChild(content.apply(document));
            StringWriter text = new StringWriter();
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(text));
            return text.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The root operator read from a process text: its first "operator" element. */
    public static ProcessRootOperator readProcess(String xml) throws IOException {
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
            return (ProcessRootOperator) Operator.fromXML(root.getTagName().equals("operator") ? root : children(root, "operator").get(0));
        } catch (Exception e) {
            throw new IOException("Cannot read the process: " + e, e);
        }
    }
}
