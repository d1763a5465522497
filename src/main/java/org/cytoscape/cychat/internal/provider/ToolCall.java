package org.cytoscape.cychat.internal.provider;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A tool call requested by the model.
 *
 * @param id unique identifier of the call
 * @param toolName name of the tool to invoke (e.g. "run_python", "var_catalog")
 * @param args tool arguments as untyped key-value pairs (shape depends on toolName)
 */
public record ToolCall(String id, String toolName, Map<String, Object> args) {
    public ToolCall {
        // The args are copied into an insertion-ordered map and wrapped read-only, so later
        // changes to the caller's map don't show. Null becomes an empty map.
        args = args == null ? Map.of() : Collections.unmodifiableMap(new LinkedHashMap<>(args));
    }

    /** Convenience: auto-generated id. */
    public ToolCall(String toolName, Map<String, Object> args) {
        // Each call gets a random UUID.
        this(UUID.randomUUID().toString(), toolName, args);
    }
}
