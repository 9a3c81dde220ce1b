// Stand-in for the host's API (com.rapidminer.*): a data set, a view of an example table with roles.
package com.rapidminer.example;

import com.rapidminer.example.table.ExampleTable;
import com.rapidminer.operator.AbstractIOObject;

import java.util.Iterator;
import java.util.stream.IntStream;

public class ExampleSet extends AbstractIOObject implements Iterable<Example> {

    private static final long serialVersionUID = 1L;

    private final ExampleTable exampleTable;
    private final Attributes attributes = new Attributes();

    /** A set over all rows of the table, all of its attributes regular. */
    public ExampleSet(ExampleTable exampleTable) {
        this.exampleTable = exampleTable;
        for (Attribute attribute : exampleTable.getAttributes()) {
            attributes.addRegular(attribute);
        }
    }

    public ExampleTable getExampleTable() {
        return exampleTable;
    }

    public Attributes getAttributes() {
        return attributes;
    }

    public int size() {
        return exampleTable.size();
    }

    public Example getExample(int index) {
        return new Example(exampleTable.getDataRow(index), attributes);
    }

    @Override
    public Iterator<Example> iterator() {
        return IntStream.range(0, size()).mapToObj(this::getExample).iterator();
    }
}
