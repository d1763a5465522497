package org.cytoscape.cychat.internal.context;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.UUID;

/**
 * Records failed runs in {@code error_patterns} and renders them for the system prompt. Error
 * patterns are cross-session memory: a session sees its own patterns first, then other sessions'.
 * Holds no state; every call uses the connection it is handed.
 */
final class ErrorPatternStore {

    /** Longest message kept; each pattern is repeated in every system prompt. */
    private static final int MAX_MESSAGE_CHARS = 300;

    ErrorPatternStore() {
    }

    void store(final Connection conn, final String sessionId, final String errorType, final String errorMessage,
            final String resolution) throws SQLException {
        final String sql = """
            INSERT INTO error_patterns (id, session_id, error_type, error_message, resolution, created_at)
            VALUES (?, ?, ?, ?, ?, ?)
            """;
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, UUID.randomUUID().toString());
            ps.setString(2, sessionId);
            ps.setString(3, errorType == null || errorType.isBlank() ? "error" : errorType.trim());
            ps.setString(4, trim(errorMessage));
            ps.setString(5, resolution == null ? "" : resolution.trim());
            ps.setString(6, Instant.now().toString());
            ps.executeUpdate();
        }
    }

    /**
     * Up to {@code limit} distinct patterns, one {@code - [type] message} line each (plus the
     * resolution when there is one), the session's own first, newest first; "" when none.
     */
    String load(final Connection conn, final String sessionId, final int limit) throws SQLException {
        final String sql = """
            SELECT error_type, error_message, MAX(resolution), MAX(session_id = ?) AS own, MAX(created_at) AS latest
            FROM error_patterns
            GROUP BY error_type, error_message
            ORDER BY own DESC, latest DESC
            LIMIT ?
            """;
        final StringBuilder sb = new StringBuilder();
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, sessionId);
            ps.setInt(2, Math.max(1, limit));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    sb.append("- [").append(rs.getString(1)).append("] ").append(rs.getString(2));
                    final String resolution = rs.getString(3);
                    if (resolution != null && !resolution.isBlank()) {
                        sb.append(" (fix: ").append(resolution).append(')');
                    }
                    sb.append('\n');
                }
            }
        }
        return sb.toString();
    }

    /** Deletes every error pattern of every session; returns the number of rows deleted. */
    int clearAll(final Connection conn) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement("DELETE FROM error_patterns")) {
            return ps.executeUpdate();
        }
    }

    private static String trim(final String text) {
        final String t = text == null ? "" : text.trim();
        return t.length() <= MAX_MESSAGE_CHARS ? t : t.substring(0, MAX_MESSAGE_CHARS) + "...";
    }
}
