// Stand-in for the host's API (com.rapidminer.*): converts tables of the column-oriented data library
// to example sets.
package com.rapidminer.belt.table;

import com.rapidminer.adaption.belt.IOTable;
import com.rapidminer.example.ExampleSet;

public final class BeltConverter {

    private BeltConverter() {
    }

    public static ExampleSet convertSequentially(IOTable table) {
        return table.getTable();
    }
}
