// Stand-in for the host's API (com.rapidminer.*): the rows and columns behind example sets.
package com.rapidminer.example.table;

import com.rapidminer.example.Attribute;
import com.rapidminer.example.ExampleSet;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ExampleTable implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<Attribute> attributes;
    private final List<DataRow> rows = new ArrayList<>();

    /** A table over attributes whose table indices are already set. */
    public ExampleTable(List<Attribute> attributes) {
        this.attributes = new ArrayList<>(attributes);
    }

    /** Adds a column after all others and gives the attribute its index. */
    public void addAttribute(Attribute attribute) {
        attribute.setTableIndex(attributes.stream().mapToInt(Attribute::getTableIndex).max().orElse(-1) + 1);
        attributes.add(attribute);
    }

    public Attribute[] getAttributes() {
        return attributes.toArray(new Attribute[0]);
    }

    public void addDataRow(DataRow row) {
        rows.add(row);
    }

    public DataRow getDataRow(int index) {
        return rows.get(index);
    }

    public Iterator<DataRow> getDataRowReader() {
        return rows.iterator();
    }

    public int size() {
        return rows.size();
    }

    public ExampleSet createExampleSet() {
        return new ExampleSet(this);
    }
}
