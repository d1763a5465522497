package org.cytoscape.cychat.internal.context;

import java.time.Instant;

/**
 * Single long-term memory entry (e.g. correction, preference, fact).
 */
public final class LongTermMemoryEntry {

    /**
     * All fields are final and set once; nothing is checked for null, so any accessor may return
     * null.
     */
    private final String id;
    private final String type;
    private final String content;
    private final String metadataJson;
    private final String sourceSessionId;
    private final Instant createdAt;

    /**
     * Create a long-term memory entry.
     *
     * @param id unique id (uuid)
     * @param type memory type (e.g. correction, preference, fact)
     * @param content memory content text
     * @param metadataJson serialized metadata map
     * @param sourceSessionId originating session id
     * @param createdAt timestamp
     */
    public LongTermMemoryEntry(
            final String id,
            final String type,
            final String content,
            final String metadataJson,
            final String sourceSessionId,
            final Instant createdAt) {
        // Values are stored as given. MemorySummarizer passes content that is already trimmed and
        // non-blank.
        this.id = id;
        this.type = type;
        this.content = content;
        this.metadataJson = metadataJson;
        this.sourceSessionId = sourceSessionId;
        this.createdAt = createdAt;
    }

    /** @return unique memory id */
    public String id() {
        return id;
    }

    /** @return memory type */
    public String type() {
        return type;
    }

    /** @return memory content */
    public String content() {
        return content;
    }

    /** @return metadata JSON */
    public String metadataJson() {
        return metadataJson;
    }

    /** @return source session id */
    public String sourceSessionId() {
        return sourceSessionId;
    }

    /** @return creation timestamp */
    public Instant createdAt() {
        return createdAt;
    }
}
