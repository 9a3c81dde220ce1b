// Stand-in for the host's API (com.rapidminer.*): a column of an example set.
package com.rapidminer.example;

import com.rapidminer.example.table.NominalMapping;
import com.rapidminer.tools.Ontology;

import java.io.Serializable;

/** A named column with a value type; nominal values are stored as indices of its mapping. */
public class Attribute implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final int valueType;
    private int tableIndex = -1;
    private final NominalMapping mapping;

    public Attribute(String name, int valueType) {
        this.name = name;
        this.valueType = valueType;
        this.mapping = Ontology.ATTRIBUTE_VALUE_TYPE.isA(valueType, Ontology.NOMINAL) ? new NominalMapping() : null;
    }

    public String getName() {
        return name;
    }

    public int getValueType() {
        return valueType;
    }

    public int getTableIndex() {
        return tableIndex;
    }

    public void setTableIndex(int tableIndex) {
        this.tableIndex = tableIndex;
    }

    /** The mapping of a nominal attribute, shared by its clones; null for others. */
    public NominalMapping getMapping() {
        return mapping;
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
