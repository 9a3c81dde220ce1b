// Stand-in for the host's API (com.rapidminer.*): the values of one row, by the attributes' table indices.
package com.rapidminer.example.table;

import com.rapidminer.example.Attribute;

import java.io.Serializable;
import java.util.Arrays;

public class DataRow implements Serializable {

    private static final long serialVersionUID = 1L;

    private double[] values;

    public DataRow(int size) {
        values = new double[size];
    }

    /** A value of a column the row does not reach yet is missing (NaN). */
    public double get(Attribute attribute) {
        int index = attribute.getTableIndex();
        return index < values.length ? values[index] : Double.NaN;
    }

    /** Grows the row when a column was added to the table after the row. */
    public void set(Attribute attribute, double value) {
        int index = attribute.getTableIndex();
        if (index >= values.length) {
            int oldLength = values.length;
            values = Arrays.copyOf(values, index + 1);
            Arrays.fill(values, oldLength, index, Double.NaN);
        }
        values[index] = value;
    }
}
