package eu.obsavo.transfer;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.rapidminer.operator.IOObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.LogRecord;
import java.util.stream.Collectors;

/**
 * What a pushed down process returns to its operator: the outputs (one collection a connected inner
 * sink), the log records of each partition and the macros, or the exception it ended with. Its JSON
 * form keeps the macros readable; the Java objects are Base64 blobs ({@link BlobTO}).
 */
public class ProcessOutputTO {

	private static final ObjectMapper JSON = new ObjectMapper();

	private final List<IOObject> ioObjects;
	private final Map<String, List<LogRecord>> logRecords;
	private final Map<String, String> macros;
	private final ProcessExceptionTO processException;

	/** The partitions' metadata is not sent: the operator reads none of it. */
	public ProcessOutputTO(Map<String, Object> partitionToAMD, List<IOObject> ioObjects, Map<String, List<LogRecord>> logRecords,
			Map<String, String> macros) {
		this(ioObjects, logRecords, macros, null);
	}

	public ProcessOutputTO(Map<String, List<LogRecord>> logRecords, ProcessExceptionTO processException) {
		this(null, logRecords, null, processException);
	}

	private ProcessOutputTO(List<IOObject> ioObjects, Map<String, List<LogRecord>> logRecords, Map<String, String> macros,
			ProcessExceptionTO processException) {
		this.ioObjects = ioObjects;
		this.logRecords = logRecords;
		this.macros = macros;
		this.processException = processException;
	}

	public String toJson() throws JsonProcessingException {
		Map<String, Object> json = new LinkedHashMap<>();
		json.put("macros", macros);
		json.put("ioObjects", ioObjects == null ? null : ioObjects.stream().map(o -> new BlobTO(o).encode()).collect(Collectors.toList()));
		json.put("logRecords", logRecords == null ? null : new BlobTO(new HashMap<>(logRecords)).encode());
		json.put("processException", processException == null ? null : new BlobTO(processException).encode());
		return JSON.writeValueAsString(json);
	}

	@SuppressWarnings("unchecked")
	public static ProcessOutputTO fromJson(String text) throws JsonProcessingException {
		Map<String, Object> json = JSON.readValue(text, new TypeReference<Map<String, Object>>() { });
		List<String> ioObjects = (List<String>) json.get("ioObjects");
		return new ProcessOutputTO(ioObjects == null ? null : ioObjects.stream().map(o -> (IOObject) decode(o)).collect(Collectors.toList()),
				(Map<String, List<LogRecord>>) decode(json.get("logRecords")), (Map<String, String>) json.get("macros"),
				(ProcessExceptionTO) decode(json.get("processException")));
	}

	private static Object decode(Object blob) {
		return blob == null ? null : BlobTO.decode((String) blob).getPayload();
	}

	public List<IOObject> getIoObjects() {
		return ioObjects;
	}

	public Map<String, List<LogRecord>> getLogRecords() {
		return logRecords;
	}

	public Map<String, String> getMacros() {
		return macros;
	}

	public ProcessExceptionTO getProcessException() {
		return processException;
	}
}
