package org.cytoscape.cychat.internal.session;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

/**
 * Immutable record of one run_python call, carried as a single text line: PAYLOAD_PREFIX followed
 * by a JSON array of events.
 */
public final class RunPythonTraceEvent {
	public static final String PAYLOAD_PREFIX = "RUN_PYTHON_TRACE ";

	private static final ObjectMapper OM = new ObjectMapper();
	private static final Logger LOG = Logger.getLogger(RunPythonTraceEvent.class.getName());

	/** Maximum events read from a single payload. */
	private static final int MAX_EVENTS = 100;

	/** Index of this event within its trace. */
	public final int index;
	/** Timestamp of the call in milliseconds. */
	public final long timestamp;
	/** Identifier of this individual script execution. */
	public final String requestId;
	/** The Python code that was executed. */
	public final String pythonCode;
	/** Raw JSON result string returned by the script (may be empty). */
	public final String resultJson;
	/** Whether the execution completed successfully. */
	public final boolean success;
	/** Error message, or {@code null} if none. */
	public final String error;
	/** Duration of the execution in milliseconds. */
	public final long durationMs;
	/**
	 * Original Python code before modification, or {@code null} when the code was
	 * executed without modification.
	 */
	public final String originalCode;

	public RunPythonTraceEvent(int index, long timestamp, String requestId, String pythonCode, String resultJson,
			boolean success, String error, long durationMs) {
		this(index, timestamp, requestId, pythonCode, resultJson, success, error, durationMs, null);
	}

	public RunPythonTraceEvent(int index, long timestamp, String requestId, String pythonCode, String resultJson,
			boolean success, String error, long durationMs, String originalCode) {
		this.index = index;
		this.timestamp = timestamp;
		// Missing strings become "" so that serialize always writes text for these three fields;
		// error and originalCode keep null to mean "none".
		this.requestId = requestId != null ? requestId : "";
		this.pythonCode = pythonCode != null ? pythonCode : "";
		this.resultJson = resultJson != null ? resultJson : "";
		this.success = success;
		this.error = error;
		this.durationMs = durationMs;
		this.originalCode = originalCode;
	}

	// ---- Factory --------------------------------------------------------

	/** Returns a copy of this event with an updated {@code index}. */
	public RunPythonTraceEvent withIndex(int newIndex) {
		// Every field except index is carried over unchanged, including a null originalCode.
		return new RunPythonTraceEvent(newIndex, timestamp, requestId, pythonCode, resultJson,
				success, error, durationMs, originalCode);
	}

	// ---- Serialisation & parsing --------------------------------------------

	/** Serialises a list of events to the {@code RUN_PYTHON_TRACE [ ... ]} format. */
	public static String serialize(List<RunPythonTraceEvent> events) {
		try {
			ArrayNode arr = OM.createArrayNode();
			for (RunPythonTraceEvent e : events) {
				ObjectNode n = OM.createObjectNode();
				n.put("index", e.index);
				n.put("timestamp", e.timestamp);
				n.put("requestId", e.requestId);
				n.put("pythonCode", e.pythonCode);
				n.put("resultJson", e.resultJson);
				n.put("success", e.success);
				n.put("durationMs", e.durationMs);
				if (e.error != null) {
					n.put("error", e.error);
				} else {
					// error is written as an explicit JSON null, while originalCode is left out
					// when null; parse reads either form back as null.
					n.putNull("error");
				}
				if (e.originalCode != null) {
					n.put("originalCode", e.originalCode);
				}
				arr.add(n);
			}
			return PAYLOAD_PREFIX + OM.writeValueAsString(arr);
		} catch (Exception ex) {
			// If serialization fails, this still produces a well-formed payload, which parse reads
			// as an empty list.
			return PAYLOAD_PREFIX + "[]";
		}
	}

	/**
	 * Parses the first valid {@code RUN_PYTHON_TRACE [...]} line from
	 * {@code details}. Malformed lines are skipped with a debug log. At most
	 * {@link #MAX_EVENTS} events are returned.
	 */
	public static List<RunPythonTraceEvent> parse(String details) {
		if (details == null || details.isEmpty()) {
			return Collections.emptyList();
		}
		// Lines may end in any line-break sequence. Only the first line that parses to a JSON
		// array is used, and later payload lines are ignored.
		for (String line : details.split("\\R")) {
			if (line == null) {
				continue;
			}
			String trimmed = line.trim();
			if (!trimmed.startsWith(PAYLOAD_PREFIX)) {
				continue;
			}
			// The prefix is matched after trimming, so indented payload lines are accepted.
			String json = trimmed.substring(PAYLOAD_PREFIX.length()).trim();
			try {
				JsonNode arr = OM.readTree(json);
				// Valid JSON that is not an array is skipped, and the next line is tried.
				if (!arr.isArray()) {
					continue;
				}
				List<RunPythonTraceEvent> out = new ArrayList<>();
				for (JsonNode n : arr) {
					// Elements beyond MAX_EVENTS are dropped without a log. For example, a
					// 150-element array yields its first 100 events.
					if (out.size() >= MAX_EVENTS) {
						break;
					}
					// A missing error field and a JSON null both become null.
					String errorVal = n.has("error") && !n.path("error").isNull()
							? n.path("error").asText(null) : null;
					String origCode = n.has("originalCode") && !n.path("originalCode").isNull()
							? n.path("originalCode").asText(null) : null;
					// Missing fields fall back to 0, "" or false. index is taken as stored and is
					// not checked or renumbered.
					out.add(new RunPythonTraceEvent(
							n.path("index").asInt(0),
							n.path("timestamp").asLong(0),
							n.path("requestId").asText(""),
							n.path("pythonCode").asText(""),
							n.path("resultJson").asText(""),
							n.path("success").asBoolean(false),
							errorVal,
							n.path("durationMs").asLong(0),
							origCode));
				}
				return Collections.unmodifiableList(out);
			} catch (Exception e) {
				// A line that fails to parse does not end the search; the next prefixed line is
				// still tried.
				LOG.fine("Skipping malformed run_python trace payload: " + e.getMessage());
			}
		}
		return Collections.emptyList();
	}
}
