/*
 * Keeps per-session summaries and a capped list of long-term memory entries in a SQLite file, all
 * through one connection opened in the constructor. The constructor loads the driver, opens the
 * file, switches it to WAL journaling and then runs the versioned schema steps. Only after that do
 * the query methods work. Timestamps are stored as Instant.toString text and read back with
 * Instant.parse. addLongTerm refreshes an entry that has the same type and content, and inserts
 * otherwise. After every add, it trims the table to the MAX_LONG_TERM newest rows.
 */
package org.cytoscape.cychat.internal.context;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.cytoscape.cychat.internal.runtime.SqliteSchemaSupport;

public final class SqliteMemoryStore implements MemoryStore {
  /**
   * Passed to SqliteSchemaSupport.migrate as the target version, alongside one schema step for
   * each of versions 1 through 3.
   */
  public static final int SCHEMA_VERSION = 3;
  private final Connection connection;
  /**
   * Upper bound on long_term_memory rows, enforced after each addLongTerm call.
   */
  private static final int MAX_LONG_TERM = 500;

  public SqliteMemoryStore(Path dbPath) throws SQLException {
    ensureDriverLoaded();
    // An absolute path makes the database location independent of the process working directory.
    String url = "jdbc:sqlite:" + dbPath.toAbsolutePath();
    this.connection = DriverManager.getConnection(url);
    // A failed schema setup closes the connection, since no caller gets a store to close.
    try {
      initSchema();
    } catch (SQLException e) {
      connection.close();
      throw e;
    }
  }

  private static void ensureDriverLoaded() throws SQLException {
    try {
      // Loading the class lets the SQLite driver register with DriverManager before getConnection
      // is called.
      Class.forName("org.sqlite.JDBC");
    } catch (ClassNotFoundException e) {
      throw new SQLException("SQLite JDBC driver not found", e);
    }
  }

  private void initSchema() throws SQLException {
    try (Statement stmt = connection.createStatement()) {
      // Sets the journal mode before any schema work, so the migration runs under WAL.
      stmt.executeUpdate("PRAGMA journal_mode=WAL");
    }
    // The steps are listed in version order and take the connection as their only argument.
    SqliteSchemaSupport.migrate(
        connection,
        "MemoryStore",
        SCHEMA_VERSION,
        List.of(
            this::applySchemaVersion1,
            this::applySchemaVersion2,
            this::applySchemaVersion3));
  }

  /**
   * IF NOT EXISTS makes these statements harmless on a database that already has the tables.
   */
  private void applySchemaVersion1(Connection conn) throws SQLException {
    try (Statement stmt = conn.createStatement()) {
      stmt.executeUpdate(
          "CREATE TABLE IF NOT EXISTS session_summaries ("
              + "session_id TEXT PRIMARY KEY,"
              + "summary TEXT,"
              + "updated_at TEXT)");
      stmt.executeUpdate(
          "CREATE TABLE IF NOT EXISTS long_term_memory ("
              + "id TEXT PRIMARY KEY,"
              + "type TEXT,"
              + "content TEXT,"
              + "metadata_json TEXT,"
              + "source_session_id TEXT,"
              + "created_at TEXT)");
      // The index serves the ORDER BY created_at used in listLongTerm and enforceLongTermCap.
      stmt.executeUpdate(
          "CREATE INDEX IF NOT EXISTS idx_long_term_created_at ON long_term_memory(created_at)");
    }
  }

  private void applySchemaVersion2(Connection conn) throws SQLException {
    // Version 2 makes no schema changes.
  }

  private void applySchemaVersion3(Connection conn) throws SQLException {
    // Version 3 makes no schema changes.
  }

  @Override
  public void deleteSession(String sessionId) throws SQLException {
    // A null ID is ignored rather than sent as a SQL NULL parameter.
    if (sessionId == null) return;
    try (PreparedStatement ps =
        connection.prepareStatement("DELETE FROM session_summaries WHERE session_id = ?")) {
      ps.setString(1, sessionId);
      ps.executeUpdate();
    }
  }

  @Override
  public SessionSummary getSessionSummary(String sessionId) throws SQLException {
    if (sessionId == null) return null;
    String sql = "SELECT summary, updated_at FROM session_summaries WHERE session_id = ?";
    try (PreparedStatement ps = connection.prepareStatement(sql)) {
      ps.setString(1, sessionId);
      try (ResultSet rs = ps.executeQuery()) {
        if (!rs.next()) return null;
        String summary = rs.getString("summary");
        String updatedAt = rs.getString("updated_at");
        // A row with no stored timestamp is reported as updated now. A stored value that is not
        // ISO-8601 makes Instant.parse throw.
        Instant ts = updatedAt != null ? Instant.parse(updatedAt) : Instant.now();
        return new SessionSummary(sessionId, summary, ts);
      }
    }
  }

  @Override
  public void upsertSessionSummary(SessionSummary summary) throws SQLException {
    if (summary == null || summary.sessionId() == null) return;
    // ON CONFLICT keeps exactly one row per session_id, replacing both the summary and the
    // timestamp of an existing row.
    String sql =
        "INSERT INTO session_summaries (session_id, summary, updated_at) "
            + "VALUES (?, ?, ?) "
            + "ON CONFLICT(session_id) DO UPDATE SET "
            + "summary=excluded.summary, updated_at=excluded.updated_at";
    try (PreparedStatement ps = connection.prepareStatement(sql)) {
      ps.setString(1, summary.sessionId());
      ps.setString(2, summary.summary());
      // A null update time is stored as the time of the write, so the column is always filled by
      // this method.
      ps.setString(3,
          summary.updatedAt() != null ? summary.updatedAt().toString() : Instant.now().toString());
      ps.executeUpdate();
    }
  }

  @Override
  public void addLongTerm(LongTermMemoryEntry entry) throws SQLException {
    if (entry == null) return;
    // The same ISO string is used for the refresh and for the insert, so both paths order
    // identically in the cap query.
    String createdAtIso = entry.createdAt() != null ? entry.createdAt().toString() : Instant.now().toString();

    // Refresh an identical existing entry instead of inserting a duplicate.
    String touch =
        "UPDATE long_term_memory SET created_at = ? WHERE type = ? AND content = ?";
    try (PreparedStatement ps = connection.prepareStatement(touch)) {
      ps.setString(1, createdAtIso);
      ps.setString(2, entry.type());
      ps.setString(3, entry.content());
      // Zero updated rows means no stored entry has this type and content, so a new row is
      // inserted. On a match, only created_at changes, and the stored id, metadata and source
      // session stay as they were. A null type or content never matches in SQL, so such entries
      // are always inserted.
      if (ps.executeUpdate() == 0) {
        insertLongTerm(entry, createdAtIso);
      }
    }
    // Runs after refreshes as well as inserts. A refresh moves an entry to the newest position and
    // so protects it from trimming.
    enforceLongTermCap();
  }

  private void insertLongTerm(LongTermMemoryEntry entry, String createdAtIso) throws SQLException {
    String sql =
        "INSERT INTO long_term_memory "
            + "(id, type, content, metadata_json, source_session_id, created_at) "
            + "VALUES (?, ?, ?, ?, ?, ?)";
    try (PreparedStatement ps = connection.prepareStatement(sql)) {
      ps.setString(1, entry.id());
      ps.setString(2, entry.type());
      ps.setString(3, entry.content());
      ps.setString(4, entry.metadataJson());
      ps.setString(5, entry.sourceSessionId());
      ps.setString(6, createdAtIso);
      ps.executeUpdate();
    }
  }

  /**
   * Deletes every row outside the MAX_LONG_TERM newest by created_at. For example, when a 501st
   * distinct entry is added, the row with the oldest created_at is removed.
   */
  private void enforceLongTermCap() throws SQLException {
    String sql =
        "DELETE FROM long_term_memory WHERE id NOT IN ("
            + "SELECT id FROM long_term_memory ORDER BY created_at DESC LIMIT ?"
            + ")";
    try (PreparedStatement ps = connection.prepareStatement(sql)) {
      ps.setInt(1, MAX_LONG_TERM);
      ps.executeUpdate();
    }
  }

  @Override
  public List<LongTermMemoryEntry> listLongTerm(int limit) throws SQLException {
    // A non-positive limit returns an empty list without querying.
    if (limit <= 0) return new ArrayList<>();
    String sql =
        "SELECT id, type, content, metadata_json, source_session_id, created_at "
            + "FROM long_term_memory ORDER BY created_at DESC LIMIT ?";
    List<LongTermMemoryEntry> out = new ArrayList<>();
    try (PreparedStatement ps = connection.prepareStatement(sql)) {
      ps.setInt(1, limit);
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          // Rows come newest first. A created_at that is not ISO-8601 text makes Instant.parse
          // throw; rows written by addLongTerm always hold Instant.toString output.
          out.add(
              new LongTermMemoryEntry(
                  rs.getString("id"),
                  rs.getString("type"),
                  rs.getString("content"),
                  rs.getString("metadata_json"),
                  rs.getString("source_session_id"),
                  Instant.parse(rs.getString("created_at"))));
        }
      }
    }
    return out;
  }

  @Override
  public int clearLongTerm() throws SQLException {
    try (Statement stmt = connection.createStatement()) {
      // Returns how many long-term rows were deleted, and leaves session summaries untouched.
      return stmt.executeUpdate("DELETE FROM long_term_memory");
    }
  }

  @Override
  public void close() throws SQLException {
    // Checking isClosed lets close be called more than once.
    if (connection != null && !connection.isClosed()) {
      connection.close();
    }
  }
}
