// Stand-in for the host's API (com.rapidminer.*): the metadata of a collection, with its elements'.
package com.rapidminer.operator.ports.metadata;

import com.rapidminer.operator.IOObjectCollection;

public class CollectionMetaData extends MetaData {

    private final MetaData elementMetaData;

    public CollectionMetaData(MetaData elementMetaData) {
        super(IOObjectCollection.class);
        this.elementMetaData = elementMetaData;
    }

    public MetaData getElementMetaData() {
        return elementMetaData;
    }
}
