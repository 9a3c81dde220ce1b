// Stand-in for the host's API (com.rapidminer.*): the host's column-wise table; here it keeps rows as
// its base does.
package com.rapidminer.example.table.internal;

import com.rapidminer.example.Attribute;
import com.rapidminer.example.table.ExampleTable;

import java.util.List;

public class ColumnarExampleTable extends ExampleTable {

    private static final long serialVersionUID = 1L;

    public ColumnarExampleTable(List<Attribute> attributes) {
        super(attributes);
    }
}
