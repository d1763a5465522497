/*
 * Keeps named values per session in an in-memory map and mirrors the whole map to one JSON file
 * through Jackson. The constructor loads the file, and each change that modifies the map rewrites
 * the entire file. Synchronized methods serialize access to the shared map. Read and write errors
 * are only logged, so memory and disk can differ after a failure.
 */
package org.cytoscape.cychat.internal.context;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class VariableStore {
    private static final Logger LOG = Logger.getLogger(VariableStore.class.getName());
    
    /**
     * Outer key is the session id, inner key is the variable name.
     */
    private final Map<String, Map<String, Variable>> sessionVariables = new HashMap<>();
    private final Path storePath;
    private final ObjectMapper objectMapper;

    public VariableStore(Path storePath) {
        this.storePath = storePath;
        // JavaTimeModule lets Jackson read and write the Instant timestamps in Variable.
        this.objectMapper = new ObjectMapper().registerModule(new JavaTimeModule());
        // A missing file leaves the store empty; an unreadable one is logged and also leaves it
        // empty.
        loadStore();
    }

    public synchronized void addVariable(String sessionId, String name, Object value, String description) {
        // Creates the session's map on its first variable. Adding an existing name replaces the
        // entry and gives it a new timestamp.
        Map<String, Variable> variables = sessionVariables.computeIfAbsent(sessionId, k -> new HashMap<>());
        variables.put(name, new Variable(name, value, description, Instant.now()));
        saveStore();
    }

    public synchronized Variable getVariable(String sessionId, String name) {
        Map<String, Variable> variables = sessionVariables.getOrDefault(sessionId, Collections.emptyMap());
        return variables.get(name);
    }

    /**
     * Returns a new HashMap, so callers can add or remove entries without touching the store. The
     * Variable objects inside are the same instances the store holds.
     */
    public synchronized Map<String, Variable> getSessionVariables(String sessionId) {
        Map<String, Variable> vars = sessionVariables.get(sessionId);
        if (vars == null || vars.isEmpty()) {
            return new HashMap<>();
        }
        return new HashMap<>(vars);
    }

    public synchronized void removeVariable(String sessionId, String name) {
        Map<String, Variable> variables = sessionVariables.get(sessionId);
        if (variables != null) {
            variables.remove(name);
            // Saves whenever the session exists, even if the name was not present.
            saveStore();
        }
    }

    /** Remove all persisted variables for a session. */
    public synchronized void deleteSession(String sessionId) {
        if (sessionId == null) return;
        // Writes to disk only when the session actually existed.
        if (sessionVariables.remove(sessionId) != null) {
            saveStore();
        }
    }

    /** Flush the store to disk now. */
    public synchronized void save() {
        saveStore();
    }

    private void saveStore() {
        try {
            // Creates parent directories first so the first save into a fresh location succeeds.
            Files.createDirectories(storePath.getParent());
            objectMapper.writeValue(storePath.toFile(), sessionVariables);
        } catch (IOException e) {
            LOG.warning("Failed to save variable store: " + e.getMessage());
        }
    }

    private void loadStore() {
        if (Files.exists(storePath)) {
            try {
                Map<String, Map<String, Variable>> loaded = objectMapper.readValue(
                    storePath.toFile(), new TypeReference<Map<String, Map<String, Variable>>>(){});
                // Merges the loaded sessions into the map, which is still empty at this point
                // because it runs from the constructor.
                sessionVariables.putAll(loaded);
            } catch (IOException e) {
                LOG.warning("Failed to load variable store: " + e.getMessage());
            }
        }
    }

    /**
     * The value field is typed Object, so after a reload Jackson rebuilds it as generic JSON types
     * such as maps, lists, strings and numbers, not as the original class.
     */
    public static class Variable {
        // Public fields and a no-arg constructor so Jackson can serialize and deserialize it.
        public String name;
        public Object value;
        public String description;
        public Instant timestamp;

        public Variable() {}

        public Variable(String name, Object value, String description, Instant timestamp) {
            this.name = name;
            this.value = value;
            this.description = description;
            this.timestamp = timestamp;
        }
    }
}
