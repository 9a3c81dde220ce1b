// Stand-in for the host's API (com.rapidminer.*): the metadata of an example set.
package com.rapidminer.operator.ports.metadata;

import com.rapidminer.example.ExampleSet;

public class ExampleSetMetaData extends MetaData {

    public ExampleSetMetaData() {
        super(ExampleSet.class);
    }
}
