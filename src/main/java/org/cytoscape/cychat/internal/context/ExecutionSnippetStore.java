package org.cytoscape.cychat.internal.context;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * DB writer and bounded reader for {@link ExecutionSnippet}.
 */
final class ExecutionSnippetStore {

    /** Upper bound used by enforceRecordCap. */
    private static final int MAX_RECORDS_PER_SESSION = 300;

    private ExecutionSnippetStore() {}

    /**
     * Inserts an execution record into the execution_records table.
     * Note: after an insert the store executes a prune operation to enforce per-session caps.
     *
     * @param conn database connection to use
     * @param sessionId session identifier
     * @param turnIndex turn index
     * @param code source code executed
     * @param result execution result/snippet
     * @param status execution status (e.g. success, error)
     * @param tokenWeight a numeric token weight stored with the record
     * @throws Exception on SQL issues
     */
    static void insert(
            final Connection conn,
            final String sessionId,
            final int turnIndex,
            final String code,
            final String result,
            final String status,
            final double tokenWeight) throws Exception {
        final String sql = """
            INSERT INTO execution_records (
                exec_id, session_id, turn_index, tool_name, code_snippet,
                result_snippet, status, variable_refs_json, token_weight, created_at
            ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
            """;
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            // The exec_id is a fresh random UUID on every call, so inserting the same code twice
            // gives two rows, and the prune below keys on this id.
            ps.setString(1, UUID.randomUUID().toString());
            ps.setString(2, sessionId);
            ps.setInt(3, turnIndex);
            ps.setString(4, "run_python");
            ps.setString(5, code);
            ps.setString(6, result);
            // A null status is stored as "unknown" rather than as SQL NULL.
            ps.setString(7, status == null ? "unknown" : status);
            ps.setString(8, "[]");
            ps.setDouble(9, tokenWeight);
            // created_at is the ISO-8601 text of the current instant; both the prune and
            // loadRecent order rows by this text column.
            ps.setString(10, Instant.now().toString());
            ps.executeUpdate();
        }
        // The prune runs after every insert, so when this method returns the session holds at most
        // MAX_RECORDS_PER_SESSION rows.
        enforceRecordCap(conn, sessionId);
    }

    /**
     * Deletes all but the newest {@link #MAX_RECORDS_PER_SESSION} execution records of a session.
     */
    private static void enforceRecordCap(final Connection conn, final String sessionId) throws Exception {
        // sessionId is bound twice: the outer filter leaves other sessions untouched, and the
        // inner query picks the newest rows to keep. A session with 300 or fewer rows loses
        // nothing.
        final String sql = """
            DELETE FROM execution_records
            WHERE session_id = ?
              AND exec_id NOT IN (
                SELECT exec_id FROM execution_records
                WHERE session_id = ?
                ORDER BY created_at DESC
                LIMIT ?)
            """;
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, sessionId);
            ps.setString(2, sessionId);
            ps.setInt(3, MAX_RECORDS_PER_SESSION);
            ps.executeUpdate();
        }
    }

    /**
     * Load the most recent execution snippets for a session in descending order.
     *
     * @param conn DB connection to read from
     * @param sessionId session id filter
     * @param limit maximum number of rows to return (will be at least 1)
     * @return list of ExecutionSnippet objects, most recent first; empty list if none found
     * @throws Exception on SQL issues
     */
    static List<ExecutionSnippet> loadRecent(
            final Connection conn,
            final String sessionId,
            final int limit) throws Exception {
        final String sql = """
            SELECT code_snippet, result_snippet, status, created_at FROM execution_records
            WHERE session_id = ?
            ORDER BY created_at DESC
            LIMIT ?
            """;
        final List<ExecutionSnippet> out = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, sessionId);
            // A limit of zero or less is raised to 1, so at most one row is returned.
            ps.setInt(2, Math.max(1, limit));
            try (ResultSet rs = ps.executeQuery()) {
                int i = 0;
                final int size = Math.max(1, limit);
                while (rs.next()) {
                    // Recency falls linearly from 1.0 for the newest row. For example, limit 4
                    // gives 1.0, 0.75, 0.5 and 0.25; since i stays below size, it never reaches 0.
                    double recency = 1.0 - Math.min(1.0, (double) i / size);
                    out.add(new ExecutionSnippet(
                            rs.getString(1),
                            rs.getString(2),
                            rs.getString(3),
                            recency));
                    i++;
                }
            }
        }
        return out;
    }
}
