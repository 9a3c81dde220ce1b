package eu.obsavo.transfer;

import eu.obsavo.transfer.parameter.ParameterTransferObject;

import java.util.Arrays;

/**
 * A parameter object that also carries Java objects ({@link BlobTO}s): in its string form a blob
 * parameter's value is the blob's Base64 text, the one encoded part.
 */
public class BlobParameterTransferObject<E extends Enum<E>> extends ParameterTransferObject<E> {

	public BlobParameterTransferObject(Class<E> keys) {
		super(keys);
	}

	public BlobParameterTransferObject(String json, Class<E> keys) {
		super(json, keys);
	}

	/** Sets a string, number, boolean, string array or blob. */
	public void setParameter(E key, Object value) {
		Object stored = value;
		if (value instanceof BlobTO) {
			stored = ((BlobTO) value).encode();
		} else if (value instanceof String[]) {
			stored = Arrays.asList((String[]) value);
		}
		parameters.put(key, stored);
	}

	public BlobTO getParameterAsBlobTO(E key) {
		String text = getParameterAsString(key);
		return text == null ? null : BlobTO.decode(text);
	}
}
