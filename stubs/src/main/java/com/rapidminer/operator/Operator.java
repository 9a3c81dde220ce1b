// Stand-in for the host's API (com.rapidminer.*): an operator of a process, with parameters, input and
// output ports, design-time metadata rules and its work (doWork).
package com.rapidminer.operator;

import com.rapidminer.Process;
import com.rapidminer.operator.ports.InputPorts;
import com.rapidminer.operator.ports.OutputPorts;
import com.rapidminer.operator.ports.PortOwner;
import com.rapidminer.operator.ports.metadata.MDTransformer;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.parameter.ParameterTypeCategory;
import com.rapidminer.parameter.UndefinedParameterError;
import com.rapidminer.repository.MalformedRepositoryLocationException;
import com.rapidminer.repository.RepositoryLocation;
import com.rapidminer.tools.LogService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class Operator {

    /** The compatibility level of new operators: the stand-in host's version. */
    private OperatorVersion compatibilityLevel = new OperatorVersion("10.0.0");
    private String name;
    private boolean enabled = true;
    private final Map<String, String> parameters = new LinkedHashMap<>();
    private final InputPorts inputPorts = new InputPorts(this, false);
    private final OutputPorts outputPorts = new OutputPorts(this, false);
    private final MDTransformer transformer = new MDTransformer();
    private final List<ProcessSetupError> errors = new ArrayList<>();
    private ExecutionUnit executionUnit;

    public Operator(OperatorDescription description) {
        this.name = description.getName();
    }

    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** The stand-in runs processes without stopping at breakpoints. */
    public void setBreakpoint(int position, boolean on) {
    }

    public InputPorts getInputPorts() {
        return inputPorts;
    }

    public OutputPorts getOutputPorts() {
        return outputPorts;
    }

    public MDTransformer getTransformer() {
        return transformer;
    }

    public PortOwner getPortOwner() {
        return () -> this;
    }

    public void addError(ProcessSetupError error) {
        errors.add(error);
    }

    public List<ProcessSetupError> getErrorList() {
        return errors;
    }

    public OperatorVersion getCompatibilityLevel() {
        return compatibilityLevel;
    }

    public void setCompatibilityLevel(OperatorVersion compatibilityLevel) {
        this.compatibilityLevel = compatibilityLevel;
    }

    /** The versions at which the operator's behaviour changed. */
    public OperatorVersion[] getIncompatibleVersionChanges() {
        return new OperatorVersion[0];
    }

    /** The sub-process holding this operator, or null. */
    public ExecutionUnit getExecutionUnit() {
        return executionUnit;
    }

    void setExecutionUnit(ExecutionUnit executionUnit) {
        this.executionUnit = executionUnit;
    }

    public Process getProcess() {
        return executionUnit == null ? null : executionUnit.getEnclosingOperator().getProcess();
    }

    /**
     * Unlike the host, whose execute also handles the operator's ports, logging and timing around
     * the work, this stub only checks for a stop and then runs doWork.
     */
    public void execute() throws OperatorException {
        checkForStop();
        doWork();
    }

    public void doWork() throws OperatorException {
    }

    /** Runs the metadata rules, predicting what the ports will carry. */
    public void transformMetaData() {
        transformer.transformMetaData();
    }

    public void checkForStop() throws ProcessStoppedException {
        if (getProcess() != null && getProcess().isStopped()) {
            throw new ProcessStoppedException();
        }
    }

    public List<ParameterType> getParameterTypes() {
        return new ArrayList<>();
    }

    public void setParameter(String key, String value) {
        parameters.put(key, value);
    }

    private ParameterType getParameterType(String key) {
        return getParameterTypes().stream().filter(type -> type.getKey().equals(key)).findFirst().orElse(null);
    }

    /** The set value, else the default; null for an optional one without default. */
    public String getParameter(String key) throws UndefinedParameterError {
        String value = parameters.get(key);
        ParameterType type = getParameterType(key);
        if (value == null && type != null) {
            value = type.getDefaultValue();
            if (value == null && type.isOptional()) {
                return null;
            }
        }
        if (value == null) {
            throw new UndefinedParameterError(key);
        }
        return value;
    }

    public String getParameterAsString(String key) throws UndefinedParameterError {
        return getParameter(key);
    }

    /** A category parameter may hold a category's name or index; either gives the index. */
    public int getParameterAsInt(String key) throws UndefinedParameterError {
        String value = getParameter(key);
        ParameterType type = getParameterType(key);
        return type instanceof ParameterTypeCategory ? ((ParameterTypeCategory) type).getIndex(value) : Integer.parseInt(value);
    }

    /** False when unset without default. */
    public boolean getParameterAsBoolean(String key) {
        try {
            return Boolean.parseBoolean(getParameter(key));
        } catch (UndefinedParameterError e) {
            return false;
        }
    }

    /** The pairs of a list parameter, one "key=value" line each. */
    public List<String[]> getParameterList(String key) throws UndefinedParameterError {
        String value = getParameter(key);
        return value == null ? new ArrayList<>() : Arrays.stream(value.split("\n")).filter(line -> !line.isEmpty())
                .map(line -> line.split("=", 2)).collect(Collectors.toList());
    }

    /** The repository folder named by a parameter. */
    public RepositoryLocation getParameterAsRepositoryLocationFolder(String key) throws UserError {
        try {
            return new RepositoryLocation(getParameterAsString(key));
        } catch (MalformedRepositoryLocationException e) {
            throw new UserError(this, e, "malformed_repository_location", getParameterAsString(key));
        }
    }

    public void logNote(String message) {
        LogService.getRoot().info(name + ": " + message);
    }

    public void logWarning(String message) {
        LogService.getRoot().warning(name + ": " + message);
    }

    public void logError(String message) {
        LogService.getRoot().severe(name + ": " + message);
    }

    /** The operator in the process text form; only parameters set explicitly are written. */
    public String getXML(boolean hideDefault) {
        // The hideDefault argument is ignored in this stub, whereas in the host it decides whether
        // parameters left at their default are written.
        return ExecutionUnit.write(document -> toXML(document));
    }

    Element toXML(Document document) {
        Element element = document.createElement("operator");
        element.setAttribute("class", getClass().getName());
        element.setAttribute("name", name);
        element.setAttribute("activated", String.valueOf(enabled));
        parameters.forEach((key, value) -> {
            Element parameter = document.createElement("parameter");
            parameter.setAttribute("key", key);
            parameter.setAttribute("value", value);
            element.appendChild(parameter);
        });
        return element;
    }

    void readXML(Element element) throws ReflectiveOperationException {
        name = element.getAttribute("name");
        enabled = Boolean.parseBoolean(element.getAttribute("activated"));
        for (Element parameter : ExecutionUnit.children(element, "parameter")) {
            parameters.put(parameter.getAttribute("key"), parameter.getAttribute("value"));
        }
    }

    /** A new operator of the element's class, read from the element. */
    public static Operator fromXML(Element element) throws ReflectiveOperationException {
        String className = element.getAttribute("class");
        Operator operator = (Operator) Class.forName(className, true, Thread.currentThread().getContextClassLoader())
                .getConstructor(OperatorDescription.class).newInstance(new OperatorDescription(className));
        operator.readXML(element);
        return operator;
    }
}
