// Stand-in for the host's API (com.rapidminer.*): one row of an example set.
package com.rapidminer.example;

import com.rapidminer.example.table.DataRow;

public class Example {

    private final DataRow dataRow;
    private final Attributes attributes;

    public Example(DataRow dataRow, Attributes attributes) {
        this.dataRow = dataRow;
        this.attributes = attributes;
    }

    public double getValue(Attribute attribute) {
        return dataRow.get(attribute);
    }

    public void setValue(Attribute attribute, double value) {
        dataRow.set(attribute, value);
    }

    /** The nominal value that the attribute's mapping holds for the stored index. */
    public String getNominalValue(Attribute attribute) {
        return attribute.getMapping().mapIndex((int) getValue(attribute));
    }

    /** The value of the special attribute "confidence_" + class value. */
    public double getConfidence(String classValue) {
        return getValue(attributes.getSpecial(Attributes.CONFIDENCE_NAME + "_" + classValue));
    }

    public double getPredictedLabel() {
        return getValue(attributes.getPredictedLabel());
    }
}
