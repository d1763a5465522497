package org.cytoscape.cychat.internal.runtime;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Centralises every path CyChat writes to under the user's home directory.
 * Directories are created with private permissions on first access.
 */
public final class AppPaths {

    private AppPaths() {}

    /** Base directory, `~/.cytoscape-ai/`. Created on first access. */
    public static Path getBaseDir() {
        // Every getter re-applies private permissions on each call. Creation failures are
        // swallowed, so the returned path may not exist yet.
        Path p = Paths.get(System.getProperty("user.home"), ".cytoscape-ai");
        mkdirs(p);
        return p;
    }

    public static Path getTempDir() {
        Path p = getBaseDir().resolve("tmp");
        mkdirs(p);
        return p;
    }

    /** Named runtime artefact directory under the base directory. */
    public static Path getRuntimeDir(String name) {
        // Null or blank names are rejected. The name is trimmed before it is resolved, so " logs "
        // and "logs" map to the same directory.
        if (name == null || name.trim().isEmpty()) {
            throw new IllegalArgumentException("Runtime directory name must not be empty");
        }
        Path p = getBaseDir().resolve(name.trim());
        mkdirs(p);
        return p;
    }


    public static Path getChatsDir() {
        Path p = getBaseDir().resolve("chats");
        mkdirs(p);
        return p;
    }

    /** Memory directory. */
    public static Path getMemoryDir() {
        Path p = getBaseDir().resolve("memory");
        mkdirs(p);
        return p;
    }

    /** Memory database path. */
    public static Path getMemoryDbPath() {
        // Only the memory directory is created here, not the database file.
        return getMemoryDir().resolve("memory.db");
    }

    /** Context database path. */
    public static Path getContextDbPath() {
        return getMemoryDir().resolve("context.db");
    }

    /** Directory for variable blobs. */
    public static Path getVarBlobsDir() {
        Path p = getMemoryDir().resolve("var_blobs");
        mkdirs(p);
        return p;
    }

    /** Cache directory. */
    public static Path getCacheDir() {
        Path p = getBaseDir().resolve("cache");
        mkdirs(p);
        return p;
    }

    /** Directory for persisted runtime state. */
    public static Path getRuntimeDataDir() {
        Path p = getBaseDir().resolve("runtime");
        mkdirs(p);
        return p;
    }

    /** Session records directory (~/.cytoscape-ai/sessions). */
    public static Path getSessionsDir() {
        Path p = getBaseDir().resolve("sessions");
        mkdirs(p);
        return p;
    }

    /** Persistent variable store path. */
    public static Path getVariableStorePath() {
        // Only the runtime directory is created here, not the store file.
        return getRuntimeDataDir().resolve("variable_store.json");
    }

    /**
     * IOException is dropped, so callers still get the path. Writes under a directory that could
     * not be created fail later, at the caller.
     */
    private static void mkdirs(Path dir) {
        try {
            FilePermissionSupport.ensurePrivateDirectory(dir);
        } catch (IOException ignored) {
            // Best effort; failures are ignored here.
        }
    }
}
