// Stand-in for the host's API (com.rapidminer.*): a table of the host's column-oriented data library
// travelling between operators. The stand-in keeps the table as the example set it converts to.
package com.rapidminer.adaption.belt;

import com.rapidminer.example.ExampleSet;
import com.rapidminer.operator.AbstractIOObject;

public class IOTable extends AbstractIOObject {

    private static final long serialVersionUID = 1L;

    private final ExampleSet table;

    public IOTable(ExampleSet table) {
        this.table = table;
    }

    public ExampleSet getTable() {
        return table;
    }
}
