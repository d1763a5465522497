/*
 * Builds a chat event of one fixed type with extra fields added in order, then serializes it as
 * one JSON object whose first key is "type", followed by the fields as added.
 */
package org.cytoscape.cychat.internal.session;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/** One Chat-panel-visible event. Enum types so wire format strings can't typo. */
public final class ChatEvent {

	public enum Type {
		CHAT("chat"),
		USER("user"),
		CALL("call"),
		RESULT("result"),
		TRACE("trace");

		private final String value;
		Type(String value) { this.value = value; }
		public String value() { return value; }
	}

	private final Type type;
	private final Map<String, Object> fields = new LinkedHashMap<>();

	public ChatEvent(Type type) { this.type = type; }

	/**
	 * Null values are dropped. A repeated key replaces the value but keeps its first position.
	 */
	public ChatEvent with(String key, Object value) {
		if (value != null) fields.put(key, value);
		return this;
	}

	public String toJson(ObjectMapper om) throws IOException {
		Map<String, Object> out = new LinkedHashMap<>();
		out.put("type", type.value());
		// Added after "type", so a field named "type" replaces the enum's string.
		out.putAll(fields);
		return om.writeValueAsString(out);
	}
}
