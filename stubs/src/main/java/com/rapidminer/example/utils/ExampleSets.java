// Stand-in for the host's API (com.rapidminer.*): builds example sets.
package com.rapidminer.example.utils;

import com.rapidminer.example.Attribute;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.example.table.DataRow;
import com.rapidminer.example.table.internal.ColumnarExampleTable;

import java.util.List;

public final class ExampleSets {

    private ExampleSets() {
    }

    /** A builder over attributes whose table indices are set. */
    public static Builder from(List<Attribute> attributes) {
        return new Builder(attributes);
    }

    public static final class Builder {

        private final ColumnarExampleTable table;

        private Builder(List<Attribute> attributes) {
            table = new ColumnarExampleTable(attributes);
        }

        public Builder addDataRow(DataRow row) {
            table.addDataRow(row);
            return this;
        }

        public ExampleSet build() {
            return table.createExampleSet();
        }
    }
}
