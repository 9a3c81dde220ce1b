// Stand-in for the host's API (com.rapidminer.*): the base of clustering models.
package com.rapidminer.operator.clustering;

import com.rapidminer.operator.AbstractIOObject;
import com.rapidminer.operator.Model;

/**
 * A model whose apply adds a nominal cluster attribute, in the cluster role or, when it adds it as
 * label, in the label role.
 */
public abstract class ClusterModel extends AbstractIOObject implements Model {

    private static final long serialVersionUID = 1L;

    private final boolean addingLabel;

    protected ClusterModel(boolean addingLabel) {
        this.addingLabel = addingLabel;
    }

    public boolean isAddingLabel() {
        return addingLabel;
    }
}
