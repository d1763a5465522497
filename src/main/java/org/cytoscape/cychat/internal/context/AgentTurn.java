package org.cytoscape.cychat.internal.context;

import java.time.Instant;

/**
 * One stored turn of a session's conversation (a row of {@code agent_turns}). A null role becomes
 * "unknown", null content becomes "", and a missing or unreadable timestamp becomes the epoch.
 */
final class AgentTurn {
    final String role;
    final String content;
    final Instant createdAt;

    AgentTurn(final String role, final String content, final String createdAt) {
        this.role = role == null ? "unknown" : role;
        this.content = content == null ? "" : content;
        this.createdAt = parseInstant(createdAt);
    }

    private static Instant parseInstant(final String text) {
        if (text == null || text.isBlank()) {
            return Instant.EPOCH;
        }
        try {
            return Instant.parse(text.trim());
        } catch (Exception e) {
            return Instant.EPOCH;
        }
    }
}
