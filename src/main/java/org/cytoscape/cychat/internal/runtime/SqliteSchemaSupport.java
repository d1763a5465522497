package org.cytoscape.cychat.internal.runtime;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

public final class SqliteSchemaSupport {
  private SqliteSchemaSupport() {
  }

  public static void migrate(Connection connection, String storeName, int targetVersion, List<MigrationStep> migrations) throws SQLException {
    if (connection == null) {
      throw new SQLException("Missing SQLite connection for " + storeName);
    }

    if (targetVersion < 0) {
      throw new SQLException("Invalid target schema version for " + storeName + ": " + targetVersion);
    }

    int currentVersion = readUserVersion(connection);
    if (currentVersion > targetVersion) {
      throw new SQLException(storeName + " schema version " + currentVersion + " is newer than supported version " + targetVersion);
    }

    if (currentVersion == targetVersion) {
      return;
    }

    // Auto-commit is restored in the finally block, so the caller's connection mode is unchanged
    // afterwards.
    boolean previousAutoCommit = connection.getAutoCommit();
    connection.setAutoCommit(false);
    try {
      for (int version = currentVersion + 1; version <= targetVersion; version++) {
        // The step for version v sits at index v-1; for example, going from version 1 to 3 applies
        // indices 1 and 2.
        MigrationStep step = migrations.get(version - 1);
        if (step == null) {
          throw new SQLException("Missing migration step for " + storeName + " schema version " + version);
        }
        step.apply(connection);
        writeUserVersion(connection, version);
      }
      connection.commit();
    } catch (SQLException e) {
      connection.rollback();
      throw e;
    } finally {
      connection.setAutoCommit(previousAutoCommit);
    }
  }

  public static int readUserVersion(Connection connection) throws SQLException {
    try (PreparedStatement ps = connection.prepareStatement("PRAGMA user_version");
         ResultSet rs = ps.executeQuery()) {
      // An empty result is read as version 0, which means that every step is pending.
      return rs.next() ? rs.getInt(1) : 0;
    }
  }

  public static void writeUserVersion(Connection connection, int version) throws SQLException {
    // A negative version is clamped to 0.
    try (PreparedStatement ps = connection.prepareStatement("PRAGMA user_version = " + Math.max(0, version))) {
      ps.execute();
    }
  }

  @FunctionalInterface
  public interface MigrationStep {
    void apply(Connection connection) throws SQLException;
  }
}
