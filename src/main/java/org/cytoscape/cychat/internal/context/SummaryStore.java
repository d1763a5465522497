/*
 * Reads and writes a session's versioned summaries and the pinned facts drawn from them, each call
 * running its own prepared statements on the connection it is given. loadLatest and loadLastTime
 * both pick the row with the highest summary_version, and loadLatestVersion returns that number.
 * insertSummary writes the version the caller chooses, with a rough token estimate.
 * upsertPinnedFacts tags every fact it saves with the latest version at call time, so facts saved
 * after a summary is inserted carry that summary's version. loadPinnedFacts reads back the active,
 * unexpired facts.
 */
package org.cytoscape.cychat.internal.context;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * Persists the versioned rolling summaries ({@code agent_summaries}) and the pinned facts drawn
 * from them ({@code pinned_facts}). Holds no state; every call uses the connection it is handed.
 */
final class SummaryStore {

    /** Text used when a session has no summary yet; ContextMemory treats "{}" as "no summary". */
    private static final String EMPTY_SUMMARY = "Rolling summary:\n{}\n";

    SummaryStore() {
    }

    /** The newest summary of the session as a prompt section, or the empty section. */
    String loadLatest(final Connection conn, final String sessionId) throws SQLException {
        // Ordered by summary_version rather than created_at, so the highest version wins even when
        // timestamps tie or run out of order.
        final String sql = """
            SELECT summary_json FROM agent_summaries WHERE session_id = ?
            ORDER BY summary_version DESC LIMIT 1
            """;
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, sessionId);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    final String json = rs.getString(1);
                    if (json != null && !json.isBlank()) {
                        // Uses the same header as EMPTY_SUMMARY, so callers always get a section
                        // of one shape.
                        return "Rolling summary:\n" + json.trim() + "\n";
                    }
                }
                return EMPTY_SUMMARY;
            }
        }
    }

    /** When the newest summary was written, or null when the session has none. */
    Instant loadLastTime(final Connection conn, final String sessionId) throws SQLException {
        final String sql = """
            SELECT created_at FROM agent_summaries WHERE session_id = ?
            ORDER BY summary_version DESC LIMIT 1
            """;
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, sessionId);
            try (ResultSet rs = ps.executeQuery()) {
                // No row and a null timestamp both count as "no summary time".
                if (!rs.next() || rs.getString(1) == null) {
                    return null;
                }
                // A timestamp that cannot be parsed gives null instead of throwing.
                try {
                    return Instant.parse(rs.getString(1).trim());
                } catch (Exception e) {
                    return null;
                }
            }
        }
    }

    /** The highest summary version of the session, 0 when none. */
    int loadLatestVersion(final Connection conn, final String sessionId) throws SQLException {
        // MAX over no rows is NULL, and COALESCE turns it into 0, so a session without summaries
        // reports version 0.
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT COALESCE(MAX(summary_version), 0) FROM agent_summaries WHERE session_id = ?")) {
            ps.setString(1, sessionId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getInt(1) : 0;
            }
        }
    }

    void insertSummary(final Connection conn, final String sessionId, final int version, final String summaryJson)
            throws SQLException {
        // A null summary is stored as "{}", the text that counts as "no summary".
        final String json = summaryJson == null ? "{}" : summaryJson;
        final String sql = """
            INSERT INTO agent_summaries (session_id, summary_version, summary_json, token_estimate, created_at)
            VALUES (?, ?, ?, ?, ?)
            """;
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, sessionId);
            ps.setInt(2, version);
            ps.setString(3, json);
            // Token estimate is about four characters per token, rounded up: a 10-character
            // summary gives ceil(2.5) = 3, and "{}" gives 1.
            ps.setInt(4, (int) Math.ceil(json.length() / 4.0));
            ps.setString(5, Instant.now().toString());
            ps.executeUpdate();
        }
    }

    /**
     * Saves candidate facts ({@code fact}, {@code category}, {@code confidence}) for the session.
     * Blank facts and facts that {@code containsSecret} accepts are skipped. A fact already active
     * for the session is refreshed instead of added again.
     */
    void upsertPinnedFacts(final Connection conn, final String sessionId, final List<Map<String, Object>> candidates,
            final Predicate<String> containsSecret) throws SQLException {
        if (candidates == null || candidates.isEmpty()) {
            return;
        }
        // Read once before the loop, so every fact in one call gets the same source version, or 0
        // when the session has no summary.
        final int sourceVersion = loadLatestVersion(conn, sessionId);
        for (final Map<String, Object> candidate : candidates) {
            if (candidate == null) {
                continue;
            }
            final Object rawFact = candidate.get("fact");
            final String fact = rawFact == null ? "" : String.valueOf(rawFact).trim();
            if (fact.isEmpty() || (containsSecret != null && containsSecret.test(fact))) {
                continue;
            }
            final Object rawCategory = candidate.get("category");
            // The blank check runs on the untrimmed text and the stored category is trimmed: "
            // Gene " becomes "Gene", and "  " becomes "fact".
            final String category = rawCategory == null || String.valueOf(rawCategory).isBlank()
                    ? "fact" : String.valueOf(rawCategory).trim();
            final Object rawConfidence = candidate.get("confidence");
            // Only a numeric value is used; a string such as "0.9" falls back to 0.5.
            final double confidence = rawConfidence instanceof Number n ? n.doubleValue() : 0.5;
            // One timestamp serves as both created_at and updated_at for a new row.
            final String now = Instant.now().toString();

            // Matches only active rows whose fact text is exactly equal after trimming, so a
            // change in case or spacing makes a new row.
            try (PreparedStatement update = conn.prepareStatement("""
                    UPDATE pinned_facts SET category = ?, confidence = ?, source_summary_version = ?, updated_at = ?
                    WHERE session_id = ? AND fact = ? AND is_active = 1
                    """)) {
                update.setString(1, category);
                update.setDouble(2, confidence);
                update.setInt(3, sourceVersion);
                update.setString(4, now);
                update.setString(5, sessionId);
                update.setString(6, fact);
                // One or more rows refreshed means the fact already exists; with zero rows the
                // code goes on to insert it.
                if (update.executeUpdate() > 0) {
                    continue;
                }
            }
            // New facts start active and have no expiry.
            try (PreparedStatement insert = conn.prepareStatement("""
                    INSERT INTO pinned_facts (id, session_id, fact, category, confidence, source_summary_version,
                        is_active, expires_at, created_at, updated_at)
                    VALUES (?, ?, ?, ?, ?, ?, 1, NULL, ?, ?)
                    """)) {
                insert.setString(1, UUID.randomUUID().toString());
                insert.setString(2, sessionId);
                insert.setString(3, fact);
                insert.setString(4, category);
                insert.setDouble(5, confidence);
                insert.setInt(6, sourceVersion);
                insert.setString(7, now);
                insert.setString(8, now);
                insert.executeUpdate();
            }
        }
    }

    /** Up to {@code limit} active, unexpired facts of the session, most recently updated first. */
    List<PinnedFact> loadPinnedFacts(final Connection conn, final String sessionId, final int limit)
            throws SQLException {
        // expires_at is compared as text with the current instant, which matches time order when
        // both are ISO-8601 strings in the same format.
        final String sql = """
            SELECT fact, category, confidence, updated_at FROM pinned_facts
            WHERE session_id = ? AND is_active = 1 AND (expires_at IS NULL OR expires_at > ?)
            ORDER BY updated_at DESC
            LIMIT ?
            """;
        final List<PinnedFact> out = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, sessionId);
            ps.setString(2, Instant.now().toString());
            // A limit below 1 is raised to 1, so a limit of 0 still returns up to one fact.
            ps.setInt(3, Math.max(1, limit));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    out.add(new PinnedFact(rs.getString(1), rs.getString(2), rs.getDouble(3), rs.getString(4)));
                }
            }
        }
        return out;
    }
}
