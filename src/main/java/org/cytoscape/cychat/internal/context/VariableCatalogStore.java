/*
 * Reads and writes two tables keyed by session id and variable name: a catalog with one current
 * summary row per variable, and a version table with one row per stored version. Every method
 * takes an open Connection and closes only the statements and result sets it creates, so commits
 * and connection lifetime stay with the caller. findExisting returns null when no catalog row
 * exists, which lets a caller choose between insertCatalog and updateCatalog. loadOne and
 * loadCatalog both turn rows into VariableRow through mapRow. The version methods list, delete and
 * collect storage locations for version rows independently of the catalog rows.
 */
package org.cytoscape.cychat.internal.context;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * JDBC access for {@code variable_catalog} and {@code variable_versions}. This
 * class is stateless and does not own connection lifecycle.
 */
final class VariableCatalogStore {

    /**
     * Holds latest_version and content_hash of a catalog row; a null hash becomes "", so callers
     * can compare hashes without a null check.
     */
    static final class Existing {
        final int latestVersion;
        final String contentHash;
        Existing(int latestVersion, String contentHash) {
            this.latestVersion = latestVersion;
            this.contentHash = contentHash == null ? "" : contentHash;
        }
    }

    /**
     * Holds the id and storage URI of one version row, with nulls turned into ""; the id is the
     * value deleteVersions expects.
     */
    static final class VersionRef {
        final String id;
        final String storageUri;
        VersionRef(String id, String storageUri) {
            this.id = id == null ? "" : id;
            this.storageUri = storageUri == null ? "" : storageUri;
        }
    }

    /**
     * Never instantiated; all access goes through the static methods.
     */
    private VariableCatalogStore() {
    }

    /**
     * Returns null when no row matches, otherwise the first matching row. A row with
     * latest_version 3 and a NULL hash yields Existing(3, ""); a NULL version reads as 0 because
     * getInt maps SQL NULL to 0.
     */
    static Existing findExisting(Connection conn, String sessionId, String name) throws Exception {
        String sql = "SELECT latest_version, content_hash FROM variable_catalog "
            + "WHERE session_id = ? AND name = ?";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, sessionId);
            ps.setString(2, name);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return null;
                return new Existing(rs.getInt(1), rs.getString(2));
            }
        }
    }

    /**
     * Binds the fifteen placeholders in the same order as the column list. Because many
     * neighbouring values share a type, reordering either list would store values in the wrong
     * columns without any error. The caller's now string is stored verbatim as updated_at.
     */
    static void insertCatalog(Connection conn, String sessionId, String name,
                              String pythonType, String shapeJson, String dtypesJson,
                              int rowCount, int colCount, String columnsJson,
                              String statsJson, String previewText,
                              String contentHash, int version, String provenanceExecId,
                              String storageUri, String now) throws Exception {
        String sql = "INSERT INTO variable_catalog "
            + "(session_id, name, py_type, shape_json, dtypes_json, row_count, col_count, "
            + "column_names_sample_json, summary_stats_json, preview_text, content_hash, "
            + "latest_version, provenance_exec_id, storage_uri, updated_at) "
            + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, sessionId);
            ps.setString(2, name);
            ps.setString(3, pythonType);
            ps.setString(4, shapeJson);
            ps.setString(5, dtypesJson);
            ps.setInt(6, rowCount);
            ps.setInt(7, colCount);
            ps.setString(8, columnsJson);
            ps.setString(9, statsJson);
            ps.setString(10, previewText);
            ps.setString(11, contentHash);
            ps.setInt(12, version);
            ps.setString(13, provenanceExecId);
            ps.setString(14, storageUri);
            ps.setString(15, now);
            ps.executeUpdate();
        }
    }

    /**
     * The SET columns come first and the key columns last, so sessionId and name bind to positions
     * 14 and 15. The affected-row count is ignored, so when no row matches, nothing changes and no
     * error is raised.
     */
    static void updateCatalog(Connection conn, String sessionId, String name,
                              String pythonType, String shapeJson, String dtypesJson,
                              int rowCount, int colCount, String columnsJson,
                              String statsJson, String previewText, String contentHash,
                              int version, String provenanceExecId, String storageUri,
                              String now) throws Exception {
        String sql = "UPDATE variable_catalog SET py_type=?, shape_json=?, dtypes_json=?, "
            + "row_count=?, col_count=?, column_names_sample_json=?, summary_stats_json=?, "
            + "preview_text=?, content_hash=?, latest_version=?, provenance_exec_id=?, "
            + "storage_uri=?, updated_at=? WHERE session_id=? AND name=?";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, pythonType);
            ps.setString(2, shapeJson);
            ps.setString(3, dtypesJson);
            ps.setInt(4, rowCount);
            ps.setInt(5, colCount);
            ps.setString(6, columnsJson);
            ps.setString(7, statsJson);
            ps.setString(8, previewText);
            ps.setString(9, contentHash);
            ps.setInt(10, version);
            ps.setString(11, provenanceExecId);
            ps.setString(12, storageUri);
            ps.setString(13, now);
            ps.setString(14, sessionId);
            ps.setString(15, name);
            ps.executeUpdate();
        }
    }

    /**
     * Refreshes only updated_at, the column loadCatalog sorts on. Unlike insertCatalog and
     * updateCatalog, it takes the time from Instant.now() in ISO-8601 form instead of from the
     * caller.
     */
    static void touch(Connection conn, String sessionId, String name) throws Exception {
        String sql = "UPDATE variable_catalog SET updated_at = ? WHERE session_id = ? AND name = ?";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, Instant.now().toString());
            ps.setString(2, sessionId);
            ps.setString(3, name);
            ps.executeUpdate();
        }
    }

    /**
     * Returns true when at least one catalog row was removed. Rows in variable_versions for the
     * same name are not touched.
     */
    static boolean delete(Connection conn, String sessionId, String name) throws Exception {
        try (PreparedStatement ps = conn.prepareStatement(
                "DELETE FROM variable_catalog WHERE session_id = ? AND name = ?")) {
            ps.setString(1, sessionId);
            ps.setString(2, name);
            return ps.executeUpdate() > 0;
        }
    }

    /**
     * Returns null when the session has no variable with this name.
     */
    static VariableRow loadOne(Connection conn, String sessionId, String name) throws Exception {
        String sql = "SELECT name, py_type, shape_json, dtypes_json, row_count, col_count, "
            + "column_names_sample_json, summary_stats_json, preview_text, content_hash, "
            + "latest_version, storage_uri FROM variable_catalog "
            + "WHERE session_id = ? AND name = ?";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, sessionId);
            ps.setString(2, name);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return null;
                return mapRow(rs);
            }
        }
    }

    /**
     * Returns rows newest updated_at first. The limit is clamped to at least 1, so 0 or -5 become
     * 1 and 20 returns up to 20 rows. A session with no rows gives an empty list.
     */
    static List<VariableRow> loadCatalog(Connection conn, String sessionId, int limit) throws Exception {
        String sql = "SELECT name, py_type, shape_json, dtypes_json, row_count, col_count, "
            + "column_names_sample_json, summary_stats_json, preview_text, content_hash, "
            + "latest_version, storage_uri FROM variable_catalog "
            + "WHERE session_id = ? ORDER BY updated_at DESC LIMIT ?";
        List<VariableRow> out = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, sessionId);
            ps.setInt(2, Math.max(1, limit));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    out.add(mapRow(rs));
                }
            }
        }
        return out;
    }

    /**
     * The id is a fresh random UUID, not derived from session, name and version. created_at is set
     * here from Instant.now(), not passed in.
     */
    static void insertVersion(Connection conn, String sessionId, String name, int version,
                              String contentHash, String storageUri, int bytesSize,
                              String provenanceExecId) throws Exception {
        String sql = "INSERT INTO variable_versions "
            + "(id, session_id, name, version, content_hash, storage_uri, bytes_size, "
            + "provenance_exec_id, created_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, UUID.randomUUID().toString());
            ps.setString(2, sessionId);
            ps.setString(3, name);
            ps.setInt(4, version);
            ps.setString(5, contentHash);
            ps.setString(6, storageUri);
            ps.setInt(7, bytesSize);
            ps.setString(8, provenanceExecId);
            ps.setString(9, Instant.now().toString());
            ps.executeUpdate();
        }
    }

    /**
     * Returns each name once because of DISTINCT; without ORDER BY, the order is whatever the
     * database returns.
     */
    static List<String> listVersionedNames(Connection conn, String sessionId) throws Exception {
        List<String> names = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT DISTINCT name FROM variable_versions WHERE session_id = ?")) {
            ps.setString(1, sessionId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) names.add(rs.getString(1));
            }
        }
        return names;
    }

    /**
     * Ordered by version descending, so versions 1, 2 and 3 come back as 3, 2, 1 and the first
     * entries are the most recent.
     */
    static List<VersionRef> listVersionsNewestFirst(Connection conn, String sessionId, String name)
            throws Exception {
        String sql = "SELECT id, storage_uri FROM variable_versions "
            + "WHERE session_id = ? AND name = ? ORDER BY version DESC";
        List<VersionRef> rows = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, sessionId);
            ps.setString(2, name);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    rows.add(new VersionRef(rs.getString(1), rs.getString(2)));
                }
            }
        }
        return rows;
    }

    /**
     * A null or empty list issues no statement. Otherwise one prepared statement is batched once
     * per id, and ids that match no row delete nothing.
     */
    static void deleteVersions(Connection conn, List<String> ids) throws Exception {
        if (ids == null || ids.isEmpty()) return;
        try (PreparedStatement ps = conn.prepareStatement(
                "DELETE FROM variable_versions WHERE id = ?")) {
            for (String id : ids) {
                ps.setString(1, id);
                ps.addBatch();
            }
            ps.executeBatch();
        }
    }

    /**
     * The LinkedHashSet drops duplicate URIs and keeps first-seen order. NULL and blank URIs are
     * skipped, so the set holds only non-blank values.
     */
    static Set<String> selectAllVersionStorageUris(Connection conn, String sessionId) throws Exception {
        Set<String> uris = new LinkedHashSet<>();
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT storage_uri FROM variable_versions WHERE session_id = ?")) {
            ps.setString(1, sessionId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String uri = rs.getString(1);
                    if (uri != null && !uri.isBlank()) uris.add(uri);
                }
            }
        }
        return uris;
    }

    /**
     * Reads columns by name, so it needs a result set whose SELECT list includes these columns, as
     * in loadOne and loadCatalog. NULL integer columns come back as 0, and VariableRow replaces
     * NULL strings with defaults.
     */
    private static VariableRow mapRow(ResultSet rs) throws Exception {
        return new VariableRow(
            rs.getString("name"),
            rs.getString("py_type"),
            rs.getString("shape_json"),
            rs.getInt("row_count"),
            rs.getInt("col_count"),
            rs.getString("column_names_sample_json"),
            rs.getString("preview_text"),
            rs.getString("content_hash"),
            rs.getInt("latest_version"),
            rs.getString("storage_uri")
        );
    }
}
