// Stand-in for the host's API (com.rapidminer.*): an operator holding sub-processes; by default its work
// runs them in order.
package com.rapidminer.operator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class OperatorChain extends Operator {

    private final List<ExecutionUnit> subprocesses;

    public OperatorChain(OperatorDescription description, String... subprocessNames) {
        super(description);
        subprocesses = Arrays.stream(subprocessNames).map(name -> new ExecutionUnit(this, name)).collect(Collectors.toList());
    }

    public ExecutionUnit getSubprocess(int index) {
        return subprocesses.get(index);
    }

    /** The operators of all sub-processes, nested ones included. */
    public List<Operator> getAllInnerOperators() {
        List<Operator> all = new ArrayList<>();
        for (ExecutionUnit subprocess : subprocesses) {
            for (Operator operator : subprocess.getOperators()) {
                all.add(operator);
                if (operator instanceof OperatorChain) {
                    all.addAll(((OperatorChain) operator).getAllInnerOperators());
                }
            }
        }
        return all;
    }

    @Override
    public void doWork() throws OperatorException {
        for (ExecutionUnit subprocess : subprocesses) {
            subprocess.execute();
        }
    }

    /** The inner operators' metadata first, then the chain's own rules. */
    @Override
    public void transformMetaData() {
        subprocesses.forEach(subprocess -> subprocess.getOperators().forEach(Operator::transformMetaData));
        super.transformMetaData();
    }

    @Override
    Element toXML(Document document) {
        Element element = super.toXML(document);
        subprocesses.forEach(subprocess -> element.appendChild(subprocess.toXML(document)));
        return element;
    }

    @Override
    void readXML(Element element) throws ReflectiveOperationException {
        super.readXML(element);
        List<Element> units = ExecutionUnit.children(element, "process");
        for (int i = 0; i < units.size(); i++) {
            subprocesses.get(i).readXML(units.get(i));
        }
    }
}
