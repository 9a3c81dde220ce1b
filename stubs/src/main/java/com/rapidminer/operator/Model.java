// Stand-in for the host's API (com.rapidminer.*): a trained model that adds its results to an example set.
package com.rapidminer.operator;

import com.rapidminer.example.ExampleSet;

public interface Model extends IOObject {

    /** Adds the model's results (predictions, confidences or clusters) to the example set. */
    ExampleSet apply(ExampleSet exampleSet) throws OperatorException;

    /** An example set with the attributes (and roles) the model was trained on. */
    ExampleSet getTrainingHeader();
}
