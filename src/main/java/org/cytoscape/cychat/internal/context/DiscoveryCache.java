package org.cytoscape.cychat.internal.context;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;

/**
 * Keeps the latest discovery text per session in {@code discovery_cache}. Holds no state; every
 * call uses the connection it is handed.
 */
final class DiscoveryCache {

    DiscoveryCache() {
    }

    /** Stores the session's discovery text, replacing any earlier one. */
    void store(final Connection conn, final String sessionId, final String content) throws SQLException {
        final String sql = """
            INSERT INTO discovery_cache (session_id, content, created_at) VALUES (?, ?, ?)
            ON CONFLICT(session_id) DO UPDATE SET content = excluded.content, created_at = excluded.created_at
            """;
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, sessionId);
            ps.setString(2, content == null ? "" : content);
            ps.setString(3, Instant.now().toString());
            ps.executeUpdate();
        }
    }

    /** The session's discovery text, or "" when none is stored. */
    String load(final Connection conn, final String sessionId) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT content FROM discovery_cache WHERE session_id = ?")) {
            ps.setString(1, sessionId);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    final String content = rs.getString(1);
                    return content == null ? "" : content;
                }
                return "";
            }
        }
    }
}
