// Stand-in for the host's API (com.rapidminer.*): an operator's metadata rules, run in order on request.
package com.rapidminer.operator.ports.metadata;

import java.util.ArrayList;
import java.util.List;

public class MDTransformer {

    private final List<MDTransformationRule> rules = new ArrayList<>();

    public void addRule(MDTransformationRule rule) {
        rules.add(rule);
    }

    public void transformMetaData() {
        rules.forEach(MDTransformationRule::transformMD);
    }
}
