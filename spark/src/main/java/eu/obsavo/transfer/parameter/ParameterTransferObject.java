package eu.obsavo.transfer.parameter;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The parameters of a Spark program, keyed by the constants of E. Its string form is a plain JSON
 * object from the constants' names to strings, numbers, booleans or string arrays, so it can be
 * written by hand.
 */
public class ParameterTransferObject<E extends Enum<E>> {

	protected static final ObjectMapper JSON = new ObjectMapper();

	protected final Map<E, Object> parameters;

	public ParameterTransferObject(Class<E> keys) {
		parameters = new EnumMap<>(keys);
	}

	/** Reads the string form; a name that is no constant of E is an error. */
	public ParameterTransferObject(String json, Class<E> keys) {
		this(keys);
		try {
			JSON.readValue(json, new TypeReference<Map<String, Object>>() { })
					.forEach((name, value) -> parameters.put(Enum.valueOf(keys, name), value));
		} catch (JsonProcessingException e) {
			throw new IllegalArgumentException("Not a parameter object: " + e.getMessage(), e);
		}
	}

	public String getParameterAsString(E key) {
		Object value = parameters.get(key);
		return value == null ? null : value.toString();
	}

	public Integer getParameterAsInteger(E key) {
		Object value = parameters.get(key);
		return value == null ? null : ((Number) value).intValue();
	}

	public Double getParameterAsDouble(E key) {
		Object value = parameters.get(key);
		return value == null ? null : ((Number) value).doubleValue();
	}

	public Boolean getParameterAsBoolean(E key) {
		return (Boolean) parameters.get(key);
	}

	public String[] getParameterAsStringArray(E key) {
		Object value = parameters.get(key);
		return value == null ? null : ((List<?>) value).stream().map(String::valueOf).toArray(String[]::new);
	}

	@Override
	public String toString() {
		try {
			return JSON.writeValueAsString(parameters);
		} catch (JsonProcessingException e) {
			throw new IllegalStateException(e);
		}
	}
}
