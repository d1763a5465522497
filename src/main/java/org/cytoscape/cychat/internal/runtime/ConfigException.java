package org.cytoscape.cychat.internal.runtime;

/**
 * Configuration error carrying the offending field and a user-facing message.
 */
public final class ConfigException extends RuntimeException {
    private final String field;

    public ConfigException(String field, String userMessage) {
        super(userMessage);
        this.field = field;
    }

    /**
     * Package-private; the field is kept apart from the user-facing message.
     */
    String field() { return field; }
}
