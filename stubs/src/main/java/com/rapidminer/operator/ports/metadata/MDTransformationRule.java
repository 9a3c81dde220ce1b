// Stand-in for the host's API (com.rapidminer.*): one step of an operator's design-time metadata
// transformation.
package com.rapidminer.operator.ports.metadata;

public interface MDTransformationRule {

    void transformMD();
}
