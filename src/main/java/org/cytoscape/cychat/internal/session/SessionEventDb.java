package org.cytoscape.cychat.internal.session;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.cytoscape.cychat.internal.runtime.FilePermissionSupport;
import org.cytoscape.cychat.internal.runtime.SqliteSchemaSupport;

/**
 * SQLite-backed persistence for session chat events.
 *
 * <p>Each session is stored in its own database file
 * {@code <logRoot>/<sessionId>.chat.db}.
 * The single {@code events} table holds rows of seq / ts / type / json.
 */
public final class SessionEventDb {
	private static final Logger LOG = Logger.getLogger(SessionEventDb.class.getName());

	private static final int SCHEMA_VERSION = 1;

	private final Path logRoot;
	private final ObjectMapper om;

	SessionEventDb(Path logRoot, ObjectMapper om) {
		this.logRoot = logRoot;
		this.om = om;
	}

	/**
	 * Opening a connection creates the file and schema. Permissions are tightened only after that
	 * connection has closed.
	 */
	void touch(String sessionId) throws Exception {
		try (Connection conn = openConnection(sessionId)) {
			// connection open triggers file creation; schema initialised by openConnection
		}
		FilePermissionSupport.tightenFile(dbPath(sessionId));
	}

	void append(String sessionId, ChatEvent event) {
		if (sessionId == null) {
			return;
		}
		try {
			// The event's own JSON is re-read to fill the type and ts columns. A missing type
			// defaults to "chat" and a missing ts to the current time. The stored json text is
			// unchanged.
			String json = event.toJson(om);
			JsonNode node = om.readTree(json);
			String type = node.path("type").asText("chat");
			String ts = node.path("ts").asText(Instant.now().toString());
			try (Connection conn = openConnection(sessionId);
					PreparedStatement ps = conn.prepareStatement(
							"INSERT INTO events (ts, type, json) VALUES (?, ?, ?)")) {
				ps.setString(1, ts);
				ps.setString(2, type);
				ps.setString(3, json);
				ps.executeUpdate();
			}
		} catch (Exception ex) {
			LOG.log(Level.WARNING, "Failed to append event for session " + sessionId, ex);
		}
	}

	/**
	 * Reads {@code type=chat} rows in insertion order, extracting {@code role} and
	 * {@code text} fields. Calls {@code consumer.accept(role, text)} for each
	 * message whose text is non-empty. Stops early when
	 * {@code shouldContinue.getAsBoolean()} returns {@code false}.
	 * Malformed rows are skipped with a WARNING log.
	 */
	void replay(String sessionId, BooleanSupplier shouldContinue, BiConsumer<String, String> consumer) {
		if (sessionId == null || consumer == null) {
			return;
		}
		BooleanSupplier keepGoing = shouldContinue != null ? shouldContinue : () -> true;
		// Opening a connection would create an empty database, so a missing file ends replay
		// without creating one.
		if (!Files.exists(dbPath(sessionId))) {
			return;
		}
		try (Connection conn = openConnection(sessionId);
				PreparedStatement ps = conn.prepareStatement(
						"SELECT json FROM events WHERE type = 'chat' ORDER BY seq");
				ResultSet rs = ps.executeQuery()) {
			// keepGoing is checked after each row is fetched and before it is handed to the
			// consumer.
			while (rs.next() && keepGoing.getAsBoolean()) {
				try {
					JsonNode node = om.readTree(rs.getString(1));
					// Rows without a role are reported as "assistant"; rows with empty or missing
					// text are not delivered.
					String role = node.path("role").asText("assistant");
					String text = node.path("text").asText("");
					if (!text.isEmpty()) {
						consumer.accept(role, text);
					}
				} catch (Exception parseError) {
					LOG.log(Level.WARNING, "Skipping malformed event in session " + sessionId, parseError);
				}
			}
		} catch (Exception ex) {
			LOG.log(Level.WARNING, "Failed to replay events for session " + sessionId, ex);
		}
	}

	void delete(String sessionId) {
		if (sessionId == null) {
			return;
		}
		try {
			Files.deleteIfExists(dbPath(sessionId));
		} catch (IOException ex) {
			LOG.log(Level.WARNING, "Failed to delete event db for session " + sessionId, ex);
		}
	}

	/**
	 * Copies all rows (preserving timestamps and type) from source session db
	 * to target session db. Creates target db if it does not yet exist.
	 */
	void copy(String sourceId, String targetId) {
		if (sourceId == null || targetId == null) {
			return;
		}
		// The existence check keeps a copy from creating an empty source database. The target is
		// created and migrated by openConnection if absent.
		if (!Files.exists(dbPath(sourceId))) {
			return;
		}
		try (Connection src = openConnection(sourceId);
				Connection dst = openConnection(targetId)) {
			// All inserts go into one target transaction, so nothing is committed if any step
			// throws. Copied rows are appended after existing target rows and get new seq values.
			dst.setAutoCommit(false);
			try (PreparedStatement sel = src.prepareStatement("SELECT ts, type, json FROM events ORDER BY seq");
					ResultSet rs = sel.executeQuery();
					PreparedStatement ins = dst.prepareStatement(
							"INSERT INTO events (ts, type, json) VALUES (?, ?, ?)")) {
				while (rs.next()) {
					ins.setString(1, rs.getString(1));
					ins.setString(2, rs.getString(2));
					ins.setString(3, rs.getString(3));
					ins.addBatch();
				}
				ins.executeBatch();
			}
			dst.commit();
		} catch (Exception ex) {
			LOG.log(Level.WARNING, "Failed to copy events from " + sourceId + " to " + targetId, ex);
		}
	}

	/**
	 * Imports events from a list of JSONL log files into the session db.
	 * Each line of each file is parsed as a chat-event JSON object and
	 * inserted into the {@code events} table in insertion order.
	 * Malformed lines are skipped silently.
	 */
	void importJsonl(String sessionId, List<Path> jsonlPaths) {
		if (jsonlPaths == null || jsonlPaths.isEmpty()) {
			return;
		}
		try (Connection conn = openConnection(sessionId)) {
			// The whole import is one transaction. A file that cannot be read is logged and
			// skipped, and the remaining files are still imported.
			conn.setAutoCommit(false);
			try (PreparedStatement ps = conn.prepareStatement(
					"INSERT INTO events (ts, type, json) VALUES (?, ?, ?)")) {
				for (Path path : jsonlPaths) {
					if (!Files.exists(path)) {
						continue;
					}
					try (BufferedReader br = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
						String line;
						while ((line = br.readLine()) != null) {
							if (line.isBlank()) {
								continue;
							}
							try {
								// Any line that parses as JSON is kept, even if it is not an
								// object. In that case type becomes "chat". The original line text
								// is stored, not a re-serialized form.
								JsonNode node = om.readTree(line);
								String type = node.path("type").asText("chat");
								String ts = node.path("ts").asText(Instant.now().toString());
								ps.setString(1, ts);
								ps.setString(2, type);
								ps.setString(3, line);
								ps.addBatch();
							} catch (Exception lineError) {
								// skip malformed lines
							}
						}
					} catch (IOException ex) {
						LOG.log(Level.WARNING, "Could not read " + path + " during JSONL import", ex);
					}
				}
				// Rows are batched in list order and line order, so seq follows files first, then
				// lines.
				ps.executeBatch();
			}
			conn.commit();
		} catch (Exception ex) {
			LOG.log(Level.WARNING, "Failed to import JSONL for session " + sessionId, ex);
		}
	}

	Path dbPath(String sessionId) {
		// sessionId is used as given as the file name stem, e.g. "abc" gives
		// <logRoot>/abc.chat.db.
		return logRoot.resolve(sessionId + ".chat.db");
	}

	private Connection openConnection(String sessionId) throws SQLException {
		// An absolute path keeps the URL independent of the working directory.
		String url = "jdbc:sqlite:" + dbPath(sessionId).toAbsolutePath();
		Connection conn = DriverManager.getConnection(url);
		// A failed setup closes the connection, since the caller never gets it to close.
		try {
			try (Statement st = conn.createStatement()) {
				st.execute("PRAGMA journal_mode=WAL");
			}
			// Every open runs the migration, so any method may be the first to touch a new file.
			initSchema(conn);
		} catch (SQLException e) {
			conn.close();
			throw e;
		}
		return conn;
	}

	private static void initSchema(Connection conn) throws SQLException {
		SqliteSchemaSupport.migrate(conn, "session_events", SCHEMA_VERSION, List.of(
				c -> {
					try (Statement st = c.createStatement()) {
						// AUTOINCREMENT seq records insertion order, which replay and copy rely on
						// through ORDER BY seq. IF NOT EXISTS keeps this step harmless on an
						// existing table.
						st.execute("""
								CREATE TABLE IF NOT EXISTS events (
								    seq  INTEGER PRIMARY KEY AUTOINCREMENT,
								    ts   TEXT    NOT NULL,
								    type TEXT    NOT NULL,
								    json TEXT    NOT NULL
								)
								""");
					}
				}
		));
	}
}
