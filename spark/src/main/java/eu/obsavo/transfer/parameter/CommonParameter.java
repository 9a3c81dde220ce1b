package eu.obsavo.transfer.parameter;

/** Declared by the input parameters; no value is used yet. */
public interface CommonParameter {

	enum FileFormat {
	}
}
