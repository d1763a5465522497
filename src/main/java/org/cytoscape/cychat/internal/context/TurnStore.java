package org.cytoscape.cychat.internal.context;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Writes and reads the {@code agent_turns} rows of a session. Holds no state; every call uses the
 * connection it is handed.
 */
final class TurnStore {

    TurnStore() {
    }

    /**
     * Appends one turn at the session's next turn index.
     */
    void insert(final Connection conn, final String sessionId, final String role, final String content)
            throws SQLException {
        final String text = content == null ? "" : content;
        final int turnIndex = nextIndex(conn, sessionId);
        final String sql = """
            INSERT INTO agent_turns (id, session_id, turn_index, role, content, token_estimate, created_at)
            VALUES (?, ?, ?, ?, ?, ?, ?)
            """;
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, UUID.randomUUID().toString());
            ps.setString(2, sessionId);
            ps.setInt(3, turnIndex);
            ps.setString(4, role == null ? "unknown" : role);
            ps.setString(5, text);
            // Same estimate as ContextMemory: about four characters per token, rounded up.
            ps.setInt(6, text.isEmpty() ? 0 : Math.max(1, (int) Math.ceil(text.length() / 4.0)));
            ps.setString(7, Instant.now().toString());
            ps.executeUpdate();
        }
    }

    /**
     * The most recent {@code limit} turns of the session, oldest first.
     */
    List<AgentTurn> loadWorking(final Connection conn, final String sessionId, final int limit)
            throws SQLException {
        final String sql = """
            SELECT role, content, created_at FROM agent_turns
            WHERE session_id = ?
            ORDER BY turn_index DESC, created_at DESC
            LIMIT ?
            """;
        final List<AgentTurn> out = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, sessionId);
            ps.setInt(2, Math.max(1, limit));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    out.add(new AgentTurn(rs.getString(1), rs.getString(2), rs.getString(3)));
                }
            }
        }
        // Read newest first to apply the limit, then turned around into conversation order.
        Collections.reverse(out);
        return out;
    }

    /**
     * The index the next turn of the session receives: 0 for an empty session.
     */
    int nextIndex(final Connection conn, final String sessionId) throws SQLException {
        final String sql = "SELECT COALESCE(MAX(turn_index), -1) + 1 FROM agent_turns WHERE session_id = ?";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, sessionId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getInt(1) : 0;
            }
        }
    }
}
