package eu.obsavo.transfer.parameter;

/** Declared by the input parameters; no value is used yet. */
public enum MissingAttributesHandlingMode {
}
